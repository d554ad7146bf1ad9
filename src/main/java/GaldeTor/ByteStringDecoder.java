/*
 * Reads a byte array as a TDS message, adding checked multi-byte reads to the inherited stream.
 * The reads here go through readBytes, which refuses any length beyond what remains instead of
 * returning fewer bytes. position is derived from the array size and available(), so it follows
 * the shared cursor.
 */
package GaldeTor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A ByteArrayStream read as a TDS message: the token reads, plus the positioned reads of the
 * request parsers.
 */
public class ByteStringDecoder extends ByteArrayStream implements TokenReader {
    /**
     * Length of the wrapped array, 0 for null; position needs it because the stream only reports
     * what is left.
     */
    private final int size;

    public ByteStringDecoder(byte[] value) {
        super(value);
        this.size = value == null ? 0 : value.length;
    }

    /** The index of the last byte read; -1 before the first read. */
    public int position() throws IOException {
        // Size 10 with 7 bytes left after three reads gives 10 - 7 - 1 = 2, the third byte's
        // index.
        return size - available() - 1;
    }

    public byte[] readBytes(int length) throws IOException {
        if (length < 0 || length > available()) {
            throw new IOException(MessageResources.format(MessageResources.ERROR_READ_BYTES));
        }
        byte[] bytes = new byte[length];
        readBytes(bytes, 0, length);
        return bytes;
    }

    public int readUnsignedShortBigEndian() throws IOException {
        byte[] b = readBytes(2);
        // Big-endian: bytes 0x12 0x34 give 0x1234, 4660; each byte is masked to stay unsigned.
        return (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
    }

    public long readLong() throws IOException {
        // The first int read is the low half, masked so a negative value does not fill the high
        // bits; the second int is shifted into the high half.
        return (readInt() & 0xFFFFFFFFL) | ((long) readInt()) << 32;
    }

    public void readFully(byte[] target, int length) throws IOException {
        System.arraycopy(readBytes(length), 0, target, 0, length);
    }

    /** length ASCII characters. */
    public String readString(int length) throws IOException {
        return new String(readBytes(length), StandardCharsets.US_ASCII);
    }

    public byte[] readRemaining() throws IOException {
        // At the end of the data this returns an empty array.
        return readBytes(available());
    }

    /**
     * The text of the bytes in the charset; fails on bytes that are not valid in it.
     */
    public static String readString(byte[] data, int offset, int length, Charset charset) throws IOException {
        // REPORT makes bad or unmappable bytes throw CharacterCodingException, an IOException,
        // instead of being replaced.
        return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, offset, length)).toString();
    }
}
