package GaldeTor;

/**
 * Rijndael decryption over a BaseCipherStream: the decrypting counterpart of MongoDbCipherStream.
 */
class BlockCodec 
    extends BaseCipherStream 
{
    
    /**
     * Constructs a new BlockCodec with the given properties.
     * 
     * @param key the cipher key.
     * @param iv the initialization vector.
     * @param mode the cipher mode.
     * @param padding the padding.
     * @param blockBits block size in bits, also passed to the base class.
     */
    BlockCodec(byte[] key, byte[] iv, int mode, int padding, 
            int blockBits)
    {
        super(iv, blockBits, blockBits, mode, padding, true);
        
        // Instance fields are initialised after super returns, so workingKeys already exists here.
        // This assignment replaces the default block size.
        this.blockBits = blockBits;
        
        // Modes 3 and 4 fill workingKeys as the first table and pass a scratch array as the second.
        // Other modes do the reverse. runCipher must take the same branch.
        if(mode != 4 && mode != 3)
        {
            rounds = CipherTables.expandKey(key, blockBits, 
                    new int[120], workingKeys);
        }
        else
        {
            rounds = CipherTables.expandKey(key, blockBits, 
                    workingKeys, new int[120]);
        }
        
        keyReady = true;
        ivReady = true;
    }
    
    @Override
    protected void runCipher() throws Exception
    {
        if(mode != 4 && mode != 3)
        {
            CipherTables.inverseTransform(block, workingKeys, rounds, blockBits);
        }
        else
        {
            CipherTables.transform(block, workingKeys, rounds, blockBits);
        }
    }
    
    private int[] workingKeys = new int[120];
    private int blockBits = CipherTables.DEFAULT_BLOCK_BITS;
    private int rounds = 10;    
}
