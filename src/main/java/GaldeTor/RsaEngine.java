/*
 * Performs RSA with the imported key through the platform's JCA. sign and verify wrap the digest
 * in a DigestInfo and use NONEwithRSA, which pads it in PKCS#1 v1.5 form; encrypt and decrypt run
 * an RSA Cipher with or without PKCS#1 padding. importKey must be called first, since every
 * operation reads the stored key.
 */
package GaldeTor;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Signature;
import java.security.SignatureException;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * RSA: PKCS#1 v1.5 signatures over a DigestInfo, and encryption with or without PKCS#1 padding.
 */
public class RsaEngine
	extends StreamCipherParams
{
	private RsaPublicKey key;

	public void importKey(RsaPublicKey key)
		throws CryptoException
	{
		// The key is kept as given, and a later import replaces it.
		this.key = key;
	}

	/** Signs a digest made with the named hash; needs the private key. */
	public byte[] sign(byte[] digest, String digestName)
		throws CryptoException
	{
		try
		{
			// NONEwithRSA does no hashing of its own, so the DigestInfo built here is what gets
			// padded and signed.
			Signature signer = Signature.getInstance("NONEwithRSA");
			signer.initSign(key.getPrivateKey());
			signer.update(digestInfo(digest, digestName));
			return signer.sign();
		}
		catch (GeneralSecurityException ex)
		{
			throw new CryptoException("RSA signing failed: " + ex.getMessage());
		}
	}

	public boolean verify(byte[] digest, String digestName, byte[] sig)
		throws CryptoException
	{
		try
		{
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(key.getPublicKey());
			verifier.update(digestInfo(digest, digestName));
			return verifier.verify(sig);
		}
		catch (SignatureException ex)
		{
			// A signature that cannot be processed counts as a mismatch rather than an error; key
			// or provider problems still throw.
			return false;
		}
		catch (GeneralSecurityException ex)
		{
			throw new CryptoException("RSA verification failed: " + ex.getMessage());
		}
	}

	public byte[] encrypt(byte[] data, boolean padding)
		throws CryptoException
	{
		return run(Cipher.ENCRYPT_MODE, key.getPublicKey(), data, padding);
	}

	/** Decrypts with the private key when it is known, else with the public key. */
	public byte[] decrypt(byte[] data, boolean padding)
		throws CryptoException
	{
		// This lets a key that holds only the public half still run a decrypt.
		Key k = key.getPrivateKey() != null ? key.getPrivateKey() : key.getPublicKey();
		return run(Cipher.DECRYPT_MODE, k, data, padding);
	}

	private static byte[] run(int mode, Key k, byte[] data, boolean padding)
		throws CryptoException
	{
		try
		{
			// Without padding, the data must fit within the key's modulus.
			Cipher cipher = Cipher.getInstance(padding ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
			cipher.init(mode, k);
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException ex)
		{
			throw new CryptoException("RSA operation failed: " + ex.getMessage());
		}
	}

	/** The DER DigestInfo of RFC 8017 9.2: the hash's algorithm identifier, then the digest. */
	private static byte[] digestInfo(byte[] digest, String digestName)
		throws CryptoException
	{
		String prefix;
		// Upper-casing and removing hyphens lets sha-256, SHA256 and Sha-256 pick the same prefix;
		// any other name throws.
		switch (digestName.toUpperCase().replace("-", ""))
		{
			case "MD5": prefix = "3020300c06082a864886f70d020505000410"; break;
			case "SHA1": prefix = "3021300906052b0e03021a05000414"; break;
			case "SHA224": prefix = "302d300d06096086480165030402040500041c"; break;
			case "SHA256": prefix = "3031300d060960864801650304020105000420"; break;
			case "SHA384": prefix = "3041300d060960864801650304020205000430"; break;
			case "SHA512": prefix = "3051300d060960864801650304020305000440"; break;
			default: throw new CryptoException("Hash algorithm \"" + digestName + "\" is not supported.");
		}
		byte[] head = HexFormat.of().parseHex(prefix);
		// A digest whose length differs from the prefix's final byte is refused before anything is
		// signed or verified.
		if (head[head.length - 1] != digest.length)
			throw new CryptoException("The digest does not fit the hash algorithm \"" + digestName + "\".");
		// The result is the prefix followed directly by the digest, so a 19-byte prefix and a
		// 32-byte digest give 51 bytes.
		byte[] info = new byte[head.length + digest.length];
		System.arraycopy(head, 0, info, 0, head.length);
		System.arraycopy(digest, 0, info, head.length, digest.length);
		return info;
	}
}
