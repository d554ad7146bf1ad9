package GaldeTor;

/**
 * Abstract class to allow for easy implementation of big/little endian codecs
 * for encoding longs into byte buffers.
 * 
 *
 */
abstract class LongByteCodec2
{
    /**
     * Encodes the specified 8 byte long value into the specified byte buffer
     * starting at the specified offset.
     * 
     * @param value the value to encode as a long.
     * @param out the byte buffer to encode to.
     * @param offset offset within the buffer to begin encoding.
     * @param capacity the capacity of the output buffer in number of bytes.
     */
    public abstract void encodeLong(long value, byte[] out, int offset, int capacity);
    
    /**
     * Decodes 8 bytes from the input byte buffer into a long.
     * 
     * @param bytes the byte buffer containing the value to decode in the
     * form of a long.
     * @param offset the starting offset within the byte buffer and offset
     * at which to begin decoding.
     * @param capacity the number of bytes from the input buffer to use
     * during decoding.
     * @return the long decoded from the byte buffer.
     */
    public abstract long decodeLong(byte[] bytes, int offset, int capacity);
}
