/*
 * Encrypts or decrypts one 8-byte block at a time. init unpacks the 16-byte key into four
 * big-endian ints and fixes the direction. processBlock unpacks the block into two words, runs all
 * rounds in place and packs the words back. No state is kept between blocks, so chaining and
 * padding come from the mode that Spi's base class wraps around the engine.
 */
package GaldeTor;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;
import org.bouncycastle.util.Pack;

/**
 * XXTEA (Corrected Block TEA, Wheeler and Needham 1998) on blocks of two big-endian 32-bit words
 * with a 16-byte key, as BouncyCastle's TEA and XTEA engines take theirs. Spi is its javax.crypto
 * cipher, with BouncyCastle's modes and paddings.
 */
public class XxteaEngine
	implements BlockCipher
{
	/**
	 * ROUNDS is 6 + 52 / 2 = 32; sum wraps in int arithmetic, so ROUNDS * DELTA on decryption
	 * equals the sum the encryption loop ends with.
	 */
	private static final int DELTA = 0x9E3779B9, WORDS = 2, ROUNDS = 6 + 52 / WORDS;

	private int[] k;
	private boolean encrypting;

	public static class Spi
		extends BaseBlockCipher
	{
		public Spi()
		{
			super(new XxteaEngine());
		}
	}

	public void init(boolean forEncryption, CipherParameters params)
	{
		if (!(params instanceof KeyParameter) || ((KeyParameter)params).getKeyLength() != 16)
			throw new IllegalArgumentException("XXTEA takes a 16-byte key.");
		encrypting = forEncryption;
		k = new int[4];
		Pack.bigEndianToInt(((KeyParameter)params).getKey(), 0, k);
	}

	public String getAlgorithmName()
	{
		return "XXTEA";
	}

	public int getBlockSize()
	{
		return 4 * WORDS;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		if (k == null)
			throw new IllegalStateException("XXTEA not initialised.");
		int[] v = new int[WORDS];
		Pack.bigEndianToInt(in, inOff, v);
		if (encrypting)
		{
			// z starts as the last word and then always holds the word just updated, which feeds
			// the mix of the next word.
			for (int r = 0, sum = 0, z = v[WORDS - 1]; r < ROUNDS; r++)
			{
				sum += DELTA;
				for (int p = 0; p < WORDS; p++)
					z = v[p] += mx(sum, v[(p + 1) % WORDS], z, p);
			}
		}
		else
		{
			// Undoes the rounds in reverse: sum starts at its final encryption value and falls by
			// DELTA each round, and the words go from last to first, with y holding the word just
			// restored.
			for (int r = 0, sum = ROUNDS * DELTA, y = v[0]; r < ROUNDS; r++, sum -= DELTA)
				for (int p = WORDS - 1; p >= 0; p--)
					y = v[p] -= mx(sum, y, v[(p + WORDS - 1) % WORDS], p);
		}
		Pack.intToBigEndian(v, out, outOff);
		return 4 * WORDS;
	}

	public void reset()
	{
	}

	private int mx(int sum, int y, int z, int p)
	{
		// The key word is chosen by p and bits 2 and 3 of sum, so successive rounds use different
		// key words.
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ ((sum >>> 2) & 3)] ^ z));
	}
}
