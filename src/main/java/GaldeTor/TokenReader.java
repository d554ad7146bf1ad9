/*
 * Reads fixed-width numbers from a token stream. An implementation supplies only readBytes and
 * hasRemaining, and every default builds on readBytes.
 */
package GaldeTor;

import java.io.IOException;

/**
 * Reads a token stream: numbers little-endian (the TDS order) unless the name says big-endian.
 */
public interface TokenReader {

    byte[] readBytes(int length) throws IOException;

    boolean hasRemaining() throws IOException;

    default int readUnsignedByte() throws IOException {
        // The & 0xFF masks undo Java's signed byte, so results range from 0 to 255.
        return readBytes(1)[0] & 0xFF;
    }

    default int readUnsignedShort() throws IOException {
        byte[] b = readBytes(2);
        // Example: bytes 34 12 give 0x1234, always from 0 to 65535.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    default int readInt() throws IOException {
        byte[] b = readBytes(4);
        // The top byte goes into the sign bit, so values of 0x80000000 and above come back
        // negative.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    default int readIntBigEndian() throws IOException {
        byte[] b = readBytes(4);
        return (b[3] & 0xFF) | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }
}
