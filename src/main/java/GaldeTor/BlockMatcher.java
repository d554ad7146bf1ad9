package GaldeTor;

/**
 * CipherTables under the names that BlockCodec uses.
 */
class BlockMatcher
{
	static final int DEFAULT_WINDOW_SIZE = CipherTables.DEFAULT_KEY_ROUNDS;

	static int buildTables(byte[] key, int blockBits, int[] enc, int[] dec)
	{
		return CipherTables.expandKey(key, blockBits, enc, dec);
	}

	static void processFirstTable(byte[] block, int[] keys, int rounds, int blockBits)
	{
		CipherTables.transform(block, keys, rounds, blockBits);
	}

	static void processSecondTable(byte[] block, int[] keys, int rounds, int blockBits)
	{
		CipherTables.inverseTransform(block, keys, rounds, blockBits);
	}
}
