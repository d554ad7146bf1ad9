package GaldeTor;

/**
 * The key is expanded once, in the constructor, so each block only runs the transform.
 */
class MongoDbCipherStream extends BaseCipherStream
{
  private int[] workingKeys = new int[120];
  private int blockBits = CipherTables.DEFAULT_BLOCK_BITS;
  private int rounds = 10;

  MongoDbCipherStream(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
    super(iv, blockBits, blockBits, mode, padding);

    // Replaces the default block size with the one that is also passed twice to the base
    // class.
    this.blockBits = blockBits;
    // The round count comes from the key expansion. The second 120-entry table serves only as
    // scratch and is not kept by this object.
    this.rounds = CipherTables.expandKey(key, blockBits, this.workingKeys, new int[120]);
    this.keyReady = true;
    this.ivReady = true;
  }

  @Override
  protected void runCipher()
          throws Exception
  {
    CipherTables.transform(this.block, this.workingKeys, this.rounds, this.blockBits);
  }
}
