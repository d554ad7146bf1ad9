/*
 * Builds TDS tokens and packets in memory, adding fixed-width little-endian and big-endian writers
 * to ByteArrayOutputStream. The buffer is reused and reset by callers, as TdsSession.fail does.
 * The two static helpers differ in how they handle unencodable text: toBytes throws, while encode
 * substitutes.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A growing byte buffer that tokens and packets are built in: numbers little-endian (the TDS
 * order) unless the name says big-endian.
 */
public class TokenOutputStream extends ByteArrayOutputStream {

    /**
     * Overrides OutputStream.write(byte[]) without throws IOException, so callers need no try
     * block.
     */
    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void writeShort(int value) {
        // write(int) keeps only the low 8 bits. Example: writeShort(0x1234) writes 34 12 and
        // writeShortBigEndian writes 12 34.
        write(value);
        write(value >>> 8);
    }

    public void writeShortBigEndian(int value) {
        write(value >>> 8);
        write(value);
    }

    /**
     * Example: 0x12345678 is written as 78 56 34 12; writeIntBigEndian writes 12 34 56 78.
     */
    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >>> 16);
    }

    public void writeIntBigEndian(int value) {
        writeShortBigEndian(value >>> 16);
        writeShortBigEndian(value);
    }

    /**
     * The low 32 bits are written first, keeping the whole 8 bytes little-endian.
     */
    public void writeLong(long value) {
        writeInt((int) value);
        writeInt((int) (value >>> 32));
    }

    /** Appends a part of a message. */
    public void append(byte[] data) throws IOException {
        write(data);
    }

    /**
     * The text in the charset; fails on a character the charset cannot hold.
     */
    public static byte[] toBytes(String value, Charset charset) throws IOException {
        // REPORT makes an unmappable character throw a CharacterCodingException, which is an
        // IOException, instead of being replaced. Example: a "€" in ISO-8859-1 throws.
        ByteBuffer buffer = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** The text in the charset; null gives no bytes. */
    public static byte[] encode(String value, Charset charset) {
        // getBytes replaces unmappable characters with the charset's replacement bytes rather than
        // failing.
        return value == null ? new byte[0] : value.getBytes(charset);
    }
}
