/*
 * Builds the S-box and its inverse once, at class load, and then works only on raw byte arrays.
 * expandKey fills the enc and dec word arrays the caller supplies and returns the round count;
 * transform and inverseTransform need that count and the same blockBits. The state is
 * column-major: byte 4c + r is row r of column c. All field arithmetic goes through mul.
 */
package GaldeTor;

/**
 * The Rijndael block cipher (AES is Rijndael with 128-bit blocks) for block sizes of 128, 192 and
 * 256 bits and keys of 16, 24 or 32 bytes. A schedule holds (rounds + 1) * block words, at most
 * 15 * 8 = 120.
 */
class CipherTables
{
	/** The block size in bits when none is given: AES. */
	static final int DEFAULT_BLOCK_BITS = 128;

	private static final int[] SBOX = new int[256];
	private static final int[] INV_SBOX = new int[256];

	static
	{
		// p runs through the multiplicative group by powers of 3 and q through the inverses.
		int p = 1, q = 1;
		do
		{
			// Multiplies p by 3 as p ^ 2p; the doubling drops bit 8 and XORs in 0x1B when the top
			// bit was set.
			p = p ^ ((p << 1) & 0xFF) ^ ((p & 0x80) != 0 ? 0x1B : 0);
			// These shifts, together with the 0x09 fold below, divide q by 3, so q stays the
			// inverse of p.
			q ^= q << 1;
			q ^= q << 2;
			q ^= q << 4;
			q &= 0xFF;
			if ((q & 0x80) != 0)
				q ^= 0x09;
			// The affine step of the S-box: q XOR its four left rotations, then XOR 0x63 on the
			// next line.
			int x = q ^ rotl(q, 1) ^ rotl(q, 2) ^ rotl(q, 3) ^ rotl(q, 4);
			SBOX[p] = (x ^ 0x63) & 0xFF;
		}
		while (p != 1);
		// 3 generates all 255 nonzero bytes, so the loop fills every entry except 0; 0 has no
		// inverse and is set here by hand.
		SBOX[0] = 0x63;
		for (int i = 0; i < 256; i++)
			INV_SBOX[SBOX[i]] = i;
	}

	/**
	 * An 8-bit rotation; x must already be a byte value, or its high bits leak into the result.
	 */
	private static int rotl(int x, int n)
	{
		return ((x << n) | (x >> (8 - n))) & 0xFF;
	}

	/**
	 * Shift-and-add multiply in GF(2^8): each set bit of b adds the current a, and a is doubled
	 * and reduced by 0x11B every step. Example: mul(0x80, 2) doubles 0x80 to 0x100, which reduces
	 * to 0x1B.
	 */
	private static int mul(int a, int b)
	{
		int r = 0;
		for (; b != 0; b >>= 1)
		{
			if ((b & 1) != 0)
				r ^= a;
			a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11B : 0);
		}
		return r;
	}

	/**
	 * Expands key for blocks of blockBits: enc gets the round keys in order, dec in reverse
	 * round order. Returns the number of rounds.
	 */
	static int expandKey(byte[] key, int blockBits, int[] enc, int[] dec)
	{
		int nb = blockBits / 32, nk = key.length / 4;
		// Both arrays must hold at least nb * (rounds + 1) ints, and nothing here checks that.
		if ((nb != 4 && nb != 6 && nb != 8) || blockBits % 32 != 0 || (nk != 4 && nk != 6 && nk != 8) || key.length % 4 != 0)
			throw new IllegalArgumentException("Invalid Rijndael key or block size.");
		// Example: a 128-bit block with a 32-byte key gives nb 4 and nk 8, so 14 rounds and 4 * 15
		// = 60 words.
		int rounds = Math.max(nb, nk) + 6;
		int total = nb * (rounds + 1);
		int rcon = 1;
		for (int i = 0; i < total; i++)
		{
			if (i < nk)
			{
				enc[i] = ((key[4 * i] & 0xFF) << 24) | ((key[4 * i + 1] & 0xFF) << 16)
						| ((key[4 * i + 2] & 0xFF) << 8) | (key[4 * i + 3] & 0xFF);
				continue;
			}
			int t = enc[i - 1];
			if (i % nk == 0)
			{
				// Every nk-th word is rotated, substituted and given the round constant in its top
				// byte; rcon doubles in the field, so 0x1B follows 0x80.
				t = subWord(Integer.rotateLeft(t, 8)) ^ (rcon << 24);
				rcon = mul(rcon, 2);
			}
			else if (nk > 6 && i % nk == 4)
				t = subWord(t);
			// Each word is the word nk back XOR t; with 8-word keys, t is also substituted at
			// position 4 of each group.
			enc[i] = enc[i - nk] ^ t;
		}
		// dec holds the round keys reversed and otherwise unchanged: inverseTransform adds each
		// key before its InvMixColumns, so no key needs mixing.
		for (int r = 0; r <= rounds; r++)
			System.arraycopy(enc, (rounds - r) * nb, dec, r * nb, nb);
		return rounds;
	}

	private static int subWord(int w)
	{
		return (SBOX[w >>> 24] << 24) | (SBOX[(w >>> 16) & 0xFF] << 16) | (SBOX[(w >>> 8) & 0xFF] << 8) | SBOX[w & 0xFF];
	}

	/** Encrypts block (blockBits / 8 bytes) in place with the enc schedule. */
	static void transform(byte[] block, int[] keys, int rounds, int blockBits)
	{
		int nb = blockBits / 32;
		addRoundKey(block, keys, 0, nb);
		for (int r = 1; r <= rounds; r++)
		{
			// block must be exactly blockBits / 8 bytes, because substitute and shiftRows act on
			// the whole array.
			substitute(block, SBOX);
			shiftRows(block, nb, false);
			// The final round has no MixColumns, and inverseTransform skips it in the same place.
			if (r < rounds)
				mixColumns(block, nb, 2, 3, 1, 1);
			addRoundKey(block, keys, r, nb);
		}
	}

	/** Decrypts block in place with the dec schedule. */
	static void inverseTransform(byte[] block, int[] keys, int rounds, int blockBits)
	{
		int nb = blockBits / 32;
		addRoundKey(block, keys, 0, nb);
		for (int r = 1; r <= rounds; r++)
		{
			// The encryption steps run in reverse order, and each inverse step undoes its forward
			// step.
			shiftRows(block, nb, true);
			substitute(block, INV_SBOX);
			addRoundKey(block, keys, r, nb);
			if (r < rounds)
				mixColumns(block, nb, 14, 11, 13, 9);
		}
	}

	private static void addRoundKey(byte[] block, int[] keys, int round, int nb)
	{
		for (int c = 0; c < nb; c++)
		{
			int w = keys[round * nb + c];
			for (int r = 0; r < 4; r++)
				block[4 * c + r] ^= (byte)(w >>> (24 - 8 * r));
		}
	}

	private static void substitute(byte[] block, int[] box)
	{
		for (int i = 0; i < block.length; i++)
			block[i] = (byte)box[block[i] & 0xFF];
	}

	/** Row r moves left by its offset (right when inverse): 0, 1, 2, 3, or 0, 1, 3, 4 for nb 8. */
	private static void shiftRows(byte[] block, int nb, boolean inverse)
	{
		// The copy keeps the original bytes while rows are overwritten in place.
		byte[] copy = block.clone();
		for (int r = 1; r < 4; r++)
		{
			int shift = (nb == 8 && r > 1) ? r + 1 : r;
			for (int c = 0; c < nb; c++)
			{
				// Example, nb 4, row 1: encryption moves column 1's byte into column 0, and the
				// inverse moves column 3's byte there.
				int from = inverse ? (c - shift + nb) % nb : (c + shift) % nb;
				block[4 * c + r] = copy[4 * from + r];
			}
		}
	}

	/** Multiplies each column by the circulant matrix (a b c d). */
	private static void mixColumns(byte[] block, int nb, int a, int b, int c, int d)
	{
		for (int col = 0; col < nb; col++)
		{
			// Every output byte reads all four inputs, so the column is copied first.
			int[] s = new int[4];
			for (int r = 0; r < 4; r++)
				s[r] = block[4 * col + r] & 0xFF;
			for (int r = 0; r < 4; r++)
				block[4 * col + r] = (byte)(mul(s[r], a) ^ mul(s[(r + 1) % 4], b) ^ mul(s[(r + 2) % 4], c) ^ mul(s[(r + 3) % 4], d));
		}
	}
}
