/*
 * Maps hash names to the platform's MessageDigest and wraps each in Digest, which forwards the
 * HashAlgorithm steps to the digest.
 */
package GaldeTor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates hash algorithms backed by the platform's message digests.
 */
public class Hashes
{
	/** MD5. */
	public static HashAlgorithm create()
	{
		try
		{
			return create("MD5");
		}
		catch (CryptoException ex)
		{
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * A digest by name: MD5, SHA1, SHA224, SHA256, SHA384, SHA512 (with or without "-", any case).
	 */
	public static KeyPairInfo create(String name)
		throws CryptoException
	{
		String n = name == null ? "" : name.toUpperCase().replace("-", "");
		// "sha-256" becomes "SHA256", then "SHA-256"; "md5" becomes "MD5" and is left as is.
		if (n.startsWith("SHA") && n.length() > 3)
			n = "SHA-" + n.substring(3);
		try
		{
			return new Digest(MessageDigest.getInstance(n));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new CryptoException("Hash algorithm \"" + name + "\" is not supported.");
		}
	}

	static class Digest
		extends KeyPairInfo
	{
		private final MessageDigest md;

		Digest(MessageDigest md)
		{
			this.md = md;
		}

		public int getSize()
		{
			// Digest length in bits: the 32 bytes of SHA-256 give 256.
			return md.getDigestLength() * 8;
		}

		public void reset()
		{
			md.reset();
		}

		protected void hashCore(byte[] data, int offset, int length)
		{
			md.update(data, offset, length);
		}

		protected byte[] hashFinal()
		{
			return md.digest();
		}
	}
}
