/*
 * Combines a writable token stream with a little-endian reader over the bytes given to the
 * constructor. Reads advance one position, which remaining and readBytes also use.
 */
package GaldeTor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * TokenOutputStream that also reads the bytes it was made with: little-endian ints, then the rest.
 */
public class PacketBuffer extends TokenOutputStream {
    private final ByteBuffer input;

    public PacketBuffer() {
        this(new byte[0]);
    }

    public PacketBuffer(byte[] data) {
        input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int readInt() {
        // Consumes four bytes, so 01 00 00 00 reads as 1. With fewer than four bytes left it
        // throws BufferUnderflowException.
        return input.getInt();
    }

    public int remaining() {
        return input.remaining();
    }

    /** The bytes not read yet. */
    public byte[] readBytes() {
        byte[] rest = new byte[input.remaining()];
        input.get(rest);
        return rest;
    }
}
