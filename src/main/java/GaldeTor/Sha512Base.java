package GaldeTor;

import java.math.BigInteger;

/**
 * The SHA-512 compression function (FIPS 180-4); subclasses set digestBits and their initial
 * hash values in initState. The output is the first digestBits / 8 bytes of the state.
 */
public abstract class Sha512Base
	extends HashAlgorithm
	implements Cloneable
{
	private static final long[] K = new long[80];
	private static final long[] IV = new long[8];

	static
	{
		// K: the first 64 bits of the fractional parts of the cube roots of the first 80 primes;
		// IV: those of the square roots of the first 8 primes.
		BigInteger p = BigInteger.ONE;
		for (int i = 0; i < 80; i++)
		{
			p = p.nextProbablePrime();
			K[i] = cubeRoot(p.shiftLeft(192)).longValue();
			if (i < 8)
				IV[i] = p.shiftLeft(128).sqrt().longValue();
		}
	}

	protected int digestBits = 512;
	protected long[] state = new long[8];
	private byte[] block = new byte[128];
	private int blockLength;
	private long byteCount;

	private static BigInteger cubeRoot(BigInteger n)
	{
		BigInteger x = BigInteger.ONE.shiftLeft((n.bitLength() + 2) / 3);
		while (true)
		{
			BigInteger y = x.shiftLeft(1).add(n.divide(x.multiply(x))).divide(BigInteger.valueOf(3));
			if (y.compareTo(x) >= 0)
				return x;
			x = y;
		}
	}

	/** Loads the SHA-512 initial hash values and empties the message. */
	public void initState()
		throws HashException
	{
		System.arraycopy(IV, 0, state, 0, 8);
		blockLength = 0;
		byteCount = 0;
	}

	public void reset()
	{
		try
		{
			initState();
		}
		catch (HashException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/** Copies this object's running state into target. */
	public void copyState(Sha512Base target)
	{
		target.digestBits = digestBits;
		System.arraycopy(state, 0, target.state, 0, 8);
		System.arraycopy(block, 0, target.block, 0, 128);
		target.blockLength = blockLength;
		target.byteCount = byteCount;
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		Sha512Base ret = (Sha512Base)super.clone();
		ret.state = state.clone();
		ret.block = block.clone();
		return ret;
	}

	protected void hashCore(byte[] data, int offset, int length)
	{
		byteCount += length;
		while (length > 0)
		{
			int n = Math.min(length, 128 - blockLength);
			System.arraycopy(data, offset, block, blockLength, n);
			blockLength += n;
			offset += n;
			length -= n;
			if (blockLength == 128)
			{
				compress();
				blockLength = 0;
			}
		}
	}

	protected byte[] hashFinal()
	{
		long bits = byteCount << 3;
		byte[] pad = new byte[(blockLength < 112 ? 112 : 240) - blockLength + 16];
		pad[0] = (byte)0x80;
		for (int i = 0; i < 8; i++)
			pad[pad.length - 1 - i] = (byte)(bits >>> (8 * i));
		hashCore(pad, 0, pad.length);
		byte[] out = new byte[digestBits / 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte)(state[i / 8] >>> (56 - 8 * (i % 8)));
		return out;
	}

	private void compress()
	{
		long[] w = new long[80];
		for (int t = 0; t < 16; t++)
			for (int j = 0; j < 8; j++)
				w[t] = (w[t] << 8) | (block[t * 8 + j] & 0xFF);
		for (int t = 16; t < 80; t++)
		{
			long s0 = Long.rotateRight(w[t - 15], 1) ^ Long.rotateRight(w[t - 15], 8) ^ (w[t - 15] >>> 7);
			long s1 = Long.rotateRight(w[t - 2], 19) ^ Long.rotateRight(w[t - 2], 61) ^ (w[t - 2] >>> 6);
			w[t] = w[t - 16] + s0 + w[t - 7] + s1;
		}
		long a = state[0], b = state[1], c = state[2], d = state[3];
		long e = state[4], f = state[5], g = state[6], h = state[7];
		for (int t = 0; t < 80; t++)
		{
			long t1 = h + (Long.rotateRight(e, 14) ^ Long.rotateRight(e, 18) ^ Long.rotateRight(e, 41))
					+ ((e & f) ^ (~e & g)) + K[t] + w[t];
			long t2 = (Long.rotateRight(a, 28) ^ Long.rotateRight(a, 34) ^ Long.rotateRight(a, 39))
					+ ((a & b) ^ (a & c) ^ (b & c));
			h = g; g = f; f = e; e = d + t1;
			d = c; c = b; b = a; a = t1 + t2;
		}
		state[0] += a; state[1] += b; state[2] += c; state[3] += d;
		state[4] += e; state[5] += f; state[6] += g; state[7] += h;
	}
}
