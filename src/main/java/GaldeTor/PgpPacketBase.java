/*
 * Stores a packet's body bytes and writes them back in the new packet format. It also supplies the
 * static helpers for big-endian numbers and one-, two- or five-byte lengths, which Packet uses for
 * subpackets too. load copies the body and then calls the parse hook that subclasses override.
 */
package GaldeTor;

import java.util.Arrays;

/**
 * Base of the OpenPGP objects. A packet keeps its body bytes and writes itself with a packet header.
 */
class PgpPacketBase implements Cloneable {
    protected int tag;

    protected byte[] data = new byte[0];

    protected int length;

    public int getTag() {
        return this.tag;
    }

    /** Loads the packet body (without its header). */
    public void load(byte[] data, int len) {
        // Copies only the first len bytes, so later changes to the caller's array do not reach
        // this packet.
        this.data = Arrays.copyOf(data, len);
        this.length = len;
        parse();
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }

    /** Checks and indexes a loaded body. */
    protected void parse() {
    }

    /** Writes the packet in the new format (RFC 4880 4.2): tag byte, length, body. */
    public void writePacket(DigestBuffer out) {
        // 0xC0 marks a new-format tag byte, and the tag goes in the low six bits.
        out.writeByte(0xC0 | this.tag);
        writeLength(out, this.length);
        out.write(this.data, this.length);
    }

    /** Writes a packet or subpacket length in one, two or five bytes. */
    static void writeLength(DigestBuffer out, int len) {
        if (len < 192) {
            out.writeByte(len);
        } else if (len < 8384) {
            out.writeByte(((len - 192) >> 8) + 192);
            out.writeByte(len - 192);
        } else {
            out.writeByte(255);
            writeNumber(out, len, 4);
        }
    }

    /** Number of bytes of the length at pos: 1, 2 or 5. */
    static int lengthSize(byte[] d, int pos) {
        int b = d[pos] & 0xFF;
        // The first byte alone decides the size: below 192 it is one byte, 192 to 254 two bytes,
        // and 255 five bytes.
        return b < 192 ? 1 : b < 255 ? 2 : 5;
    }

    static int readLength(byte[] d, int pos) {
        int b = d[pos] & 0xFF;
        if (b < 192)
            return b;
        if (b < 255)
            return ((b - 192) << 8) + (d[pos + 1] & 0xFF) + 192;
        return (int)readNumber(d, pos + 1, 4);
    }

    static void writeNumber(DigestBuffer out, long value, int n) {
        // Writes the most significant byte first, the same order readNumber reads.
        for (int i = n - 1; i >= 0; i--)
            out.writeByte((int)(value >> (8 * i)));
    }

    static long readNumber(byte[] d, int pos, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = (v << 8) | (d[pos + i] & 0xFF);
        return v;
    }
}
