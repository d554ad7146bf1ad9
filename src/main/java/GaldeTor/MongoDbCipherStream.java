package GaldeTor;

/**
 * The key is expanded once, in the constructor, so each block only runs the transform.
 */
class MongoDbCipherStream extends BaseCipherStream
{
  private int[] workingKeys = new int[120];
  private int keyRounds = CipherTables.DEFAULT_KEY_ROUNDS;
  private int rounds = 10;

  MongoDbCipherStream(byte[] key, byte[] iv, int mode, int padding, int keySize) {
    super(iv, keySize, keySize, mode, padding);

    // Replaces the default key rounds with the key size that is also passed twice to the base
    // class.
    this.keyRounds = keySize;
    // The round count comes from the key expansion. The second 120-entry table serves only as
    // scratch and is not kept by this object.
    this.rounds = CipherTables.expandKey(key, keySize, this.workingKeys, new int[120]);
    this.keyReady = true;
    this.ivReady = true;
  }

  @Override
  protected void runCipher()
          throws Exception
  {
    CipherTables.transform(this.block, this.workingKeys, this.rounds, this.keyRounds);
  }
}
