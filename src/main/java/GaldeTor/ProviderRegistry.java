/*
 * Maps algorithm names to the library's wrapper objects: symmetric ciphers by family, the random
 * source, digests through Hashes, keyed hashes on javax.crypto.Mac, and the RSA, DSA and ECC
 * engines. One shared instance is reached through getInstance. Each create call returns a new
 * object, and an unknown name throws CryptoException.
 */
package GaldeTor;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the algorithm objects of CryptoUtils by name, on the platform's providers.
 */
public class ProviderRegistry
{
	private static final ProviderRegistry INSTANCE = new ProviderRegistry();

	public static ProviderRegistry getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A symmetric cipher by family: des, 3des/tripledes, aes, aes-gcm, rijndael (128-bit blocks),
	 * rc2, blowfish, rc4/arcfour; cast5/cast128, twofish, idea, tea, xtea (BouncyCastle) and xxtea.
	 */
	public CipherParams createCipher(String family)
		throws CryptoException
	{
		String name;
		// Family names match in any case, and several aliases map to one engine name: "tripledes"
		// and "3des" both give "DESede".
		switch (family.toLowerCase())
		{
			case "des": name = "DES"; break;
			case "3des": case "tripledes": name = "DESede"; break;
			case "aes": case "aes-gcm": case "rijndael": name = "AES"; break;
			case "rc2": name = "RC2"; break;
			case "blowfish": name = "Blowfish"; break;
			case "rc4": case "arcfour": name = "ARCFOUR"; break;
			case "cast5": case "cast128": name = "CAST5"; break;
			case "twofish": name = "Twofish"; break;
			case "idea": name = "IDEA"; break;
			case "tea": name = "TEA"; break;
			case "xtea": name = "XTEA"; break;
			case "xxtea": name = "XXTEA"; break;
			default: throw new CryptoException("Symmetric algorithm \"" + family + "\" is not supported.");
		}
		CipherParams cipher = new CipherEngineWrapper(name);
		// "aes-gcm" uses the same AES engine and differs only in the GCM mode set here; "aes" and
		// "rijndael" keep the wrapper's default mode.
		if (family.equalsIgnoreCase("aes-gcm"))
			cipher.setParamOne(SymmetricCipher.MODE_GCM);
		return cipher;
	}

	public RandomSource createRandomSource(String name)
		throws CryptoException
	{
		// Only "RNG", in any case, is accepted.
		if (!"RNG".equalsIgnoreCase(name))
			throw new CryptoException("Random generator \"" + name + "\" is not supported.");
		return new RandomSource();
	}

	/** A message digest by name (MD5, SHA1, SHA256, ...). */
	public KeyPairInfo createKeyPairGenerator(String digest)
		throws CryptoException
	{
		// createKeyAgreement uses the same Hashes.create lookup, so both methods return a digest
		// for the same name.
		return Hashes.create(digest);
	}

	public KeyPairInfo createKeyAgreement(String digest)
		throws CryptoException
	{
		return Hashes.create(digest);
	}

	/** A keyed hash by name: HMACMD5, HMACSHA1, HMACSHA256, HMACSHA384, HMACSHA512. */
	public KeyAgreementParams createKeyAgreementParams(String name)
		throws CryptoException
	{
		try
		{
			// Rewrites the name into the JCA form: "hmac-sha256" becomes "HMACSHA256" and then
			// "HmacSHA256".
			return new Hmac(Mac.getInstance(name.toUpperCase().replace("-", "").replace("HMAC", "Hmac")));
		}
		catch (GeneralSecurityException ex)
		{
			// The platform's exception is replaced by a CryptoException that names the algorithm
			// as the caller wrote it.
			throw new CryptoException("Keyed hash algorithm \"" + name + "\" is not supported.");
		}
	}

	public StreamCipherParams createStreamCipher(String name)
		throws CryptoException
	{
		// Names match in any case, and each call builds a new engine.
		switch (name.toUpperCase())
		{
			case "RSA": return new RsaEngine();
			case "DSA": return new DsaSigner();
			case "ECC": return new EccEngine();
			default: throw new CryptoException("Algorithm \"" + name + "\" is not supported.");
		}
	}

	/**
	 * Adapts a javax.crypto.Mac to the KeyAgreementParams hashing hooks, and initialises the Mac
	 * with the current key lazily, on its first use.
	 */
	static class Hmac
		extends KeyAgreementParams
	{
		private final Mac mac;
		/**
		 * True once mac holds the current key; setKey clears it, so the next hashCore or hashFinal
		 * initialises the Mac again.
		 */
		private boolean ready;

		Hmac(Mac mac)
		{
			this.mac = mac;
		}

		public void reset()
		{
			// Mac.reset keeps the key, so ready stays true and the next data is hashed with the
			// same key.
			mac.reset();
		}

		protected void hashCore(byte[] data, int offset, int length)
		{
			start();
			mac.update(data, offset, length);
		}

		protected byte[] hashFinal()
		{
			start();
			// Mac.doFinal also resets the Mac for the next message and keeps its key.
			return mac.doFinal();
		}

		@Override
		public void setKey(byte[] keyBytes)
			throws CryptoException
		{
			super.setKey(keyBytes);
			// Clearing ready after super.setKey delays init until the next use, so setting the key
			// twice runs Mac.init only once.
			ready = false;
		}

		private void start()
		{
			if (ready)
				return;
			try
			{
				// HMAC pads the key with zeros, so an empty key is the same as one zero byte.
				mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
				ready = true;
			}
			catch (GeneralSecurityException ex)
			{
				// Key errors come out unchecked, because hashCore and hashFinal declare no checked
				// exceptions.
				throw new IllegalArgumentException(ex);
			}
		}
	}
}
