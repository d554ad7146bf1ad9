package GaldeTor;

/**
 * Block matching codec working on hash tables built from the source data.
 */
class BlockCodec 
    extends BufferCodec 
{
    
    /**
     * Constructs a new BlockCodec with the given properties.
     * 
     * @param buffer2 buffer containing the original data.
     * @param outBuffer output buffer.
     * @param bndx index of the first byte to process.
     * @param blen buffer length.
     * @param maxCompress window size, also passed to the base class.
     */
    BlockCodec(byte[] buffer2, byte[] outBuffer, int bndx, int blen, 
            int maxCompress)
    {
        super(outBuffer, maxCompress, maxCompress, bndx, blen);
        
        // Instance fields are initialised after super returns, so table already exists here. This
        // assignment replaces the default window size.
        this.windowSize = maxCompress;
        
        // Modes 3 and 4 fill table as the first table and pass a scratch array as the second.
        // Other modes do the reverse. process must take the same branch.
        if(mode != 4 && mode != 3)
        {
            tableSize = BlockMatcher.buildTables(buffer2, maxCompress, 
                    new int[120], table);
        }
        else
        {
            tableSize = BlockMatcher.buildTables(buffer2, maxCompress, 
                    table, new int[120]);
        }
        
        prepared = true;
        active = true;
    }
    
    @Override
    protected void process() throws Exception
    {
        if(mode != 4 && mode != 3)
        {
            BlockMatcher.processSecondTable(target, table, tableSize, windowSize);
        }
        else
        {
            BlockMatcher.processFirstTable(target, table, tableSize, windowSize);
        }
    }
    
    private int[] table = new int[120];
    private int windowSize = BlockMatcher.DEFAULT_WINDOW_SIZE;
    private int tableSize = 10;    
}
