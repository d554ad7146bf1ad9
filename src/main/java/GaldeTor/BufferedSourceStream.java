/*
 * Serves bytes from a ByteSource through a 131072-byte buffer. Single-byte read refills the buffer
 * when position reaches count, and the array read is built from repeated single-byte reads.
 */
package GaldeTor;

import java.io.IOException;
import java.io.InputStream;

class BufferedSourceStream extends InputStream
{
	private ByteSource source = null;
	
	protected byte[] buffer = new byte[131072];
    protected int position;
    protected int count;

	BufferedSourceStream(ByteSource source)
    {
        this.source = source;
    }
    
    @Override
    public int read() throws IOException
    {
        if (position >= count)
        {
            fillBuffer();
            if (count == 0)
            {
                return -1;
            }
        }
        
        // The mask gives 0..255, so a stored 0xFF byte is not confused with the -1 end marker.
        return buffer[position++] & 0xFF;
    }

    @Override
    public int read(byte b[]) throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (len < 0) || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return 0;
        }
        
        int c = read();
        if (c == -1)
        {
            return -1;
        }
        b[off] = (byte)c;

        int i = 1;
        try
        {
            for (; i < len ; i++)
            {
                c = read();
                if (c == -1)
                {
                    break;
                }
                b[off + i] = (byte)c;
            }
        }
        catch (IOException ee)
        {
            // caught, allow it to return it here
        }
        // i counts the bytes stored. An IOException after the first byte is swallowed, so the
        // caller gets the partial count instead of the error.
        return i;
    }

    protected void fillBuffer() throws PgpException
    {
    	// Without a source, refilling fails with error 105 instead of reporting end of data.
    	if (source == null)
    		throw new PgpException(105, PgpMessages.getMessage(105));
    		
        // Both indices are reset before reading, so a source result of zero or less leaves count
        // at 0, which read() turns into -1.
        position = 0;
        count = 0;
        int bufferCount = source.readInto(buffer, 131072);
        if(bufferCount > 0)
        {
        	count = bufferCount;
        }
    }    
}
