package GaldeTor;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * DSA (FIPS 186-4 4.6 and 4.7) over a digest of any hash; signatures are r || s, each as long as
 * q. The digest's leftmost bits, as many as q has, are signed, so the hash name is not needed.
 */
public class DsaSigner
	extends StreamCipherParams
{
	private BigInteger p, q, g, publicValue, privateValue;

	public void importParameters(DsaPublicKey key)
		throws CryptoException
	{
		p = toNumber(key.getP());
		q = toNumber(key.getQ());
		g = toNumber(key.getG());
		publicValue = toNumber(key.getX());
		privateValue = toNumber(key.getY());
		if (p == null || q == null || g == null)
			throw new CryptoException("DSA key parameters incorrect.");
		if (publicValue == null && privateValue != null)
			publicValue = g.modPow(privateValue, p);
	}

	public byte[] signWithAlgorithm(byte[] digest, String digestName)
		throws CryptoException
	{
		if (privateValue == null)
			throw new CryptoException("A DSA private key is required for signing.");
		BigInteger z = truncate(digest);
		SecureRandom random = new SecureRandom();
		BigInteger r, s;
		do
		{
			BigInteger k;
			do
			{
				k = new BigInteger(q.bitLength(), random);
			}
			while (k.signum() == 0 || k.compareTo(q) >= 0);
			r = g.modPow(k, p).mod(q);
			s = k.modInverse(q).multiply(z.add(privateValue.multiply(r))).mod(q);
		}
		while (r.signum() == 0 || s.signum() == 0);
		int n = (q.bitLength() + 7) / 8;
		byte[] sig = new byte[2 * n];
		put(r, sig, 0, n);
		put(s, sig, n, n);
		return sig;
	}

	public boolean verifyWithAlgorithm(byte[] digest, String digestName, byte[] sig)
		throws CryptoException
	{
		int n = (q.bitLength() + 7) / 8;
		if (publicValue == null)
			throw new CryptoException("A DSA public key is required for verification.");
		if (sig == null || sig.length != 2 * n)
			return false;
		BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 0, n));
		BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sig, n, 2 * n));
		if (r.signum() == 0 || r.compareTo(q) >= 0 || s.signum() == 0 || s.compareTo(q) >= 0)
			return false;
		BigInteger w = s.modInverse(q);
		BigInteger u1 = truncate(digest).multiply(w).mod(q);
		BigInteger u2 = r.multiply(w).mod(q);
		BigInteger v = g.modPow(u1, p).multiply(publicValue.modPow(u2, p)).mod(p).mod(q);
		return v.equals(r);
	}

	private BigInteger truncate(byte[] digest)
	{
		BigInteger z = new BigInteger(1, digest);
		int excess = digest.length * 8 - q.bitLength();
		return excess > 0 ? z.shiftRight(excess) : z;
	}

	private static BigInteger toNumber(byte[] value)
	{
		return (value == null || value.length == 0) ? null : new BigInteger(1, value);
	}

	private static void put(BigInteger v, byte[] out, int offset, int n)
	{
		byte[] b = CryptoUtils.toUnsignedBytes(v);
		System.arraycopy(b, 0, out, offset + n - b.length, b.length);
	}
}
