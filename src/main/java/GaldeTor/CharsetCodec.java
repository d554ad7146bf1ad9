/*
 * Splits a packed collation value into LCID, flag bits, version and sort id, and keeps its five
 * bytes in reordered form. The LCID picks the charset that encode and decode use to turn strings
 * into bytes and back. Both directions turn an IOException into a TdsParseException with code 0.
 */
package GaldeTor;

import java.io.IOException;
import java.nio.charset.Charset;

public class CharsetCodec {
    private static final int BIT_1 = 1;

    private static final int BIT_2 = 2;

    private static final int BIT_4 = 4;

    private static final int BIT_8 = 8;

    private static final int BIT_16 = 16;

    private static final int BIT_32 = 32;

    private static final long MAX_INDEX_MASK = 1048575L;

    private static final int MASK_BYTE_A = 255;

    private static final int MASK_BYTE_B = 255;

    private static final int NIBBLE_MASK = 15;

    private String name;

    /**
     * The value exactly as passed in, before the bytes are reordered.
     */
    private long rawValue;

    private int lcid;

    private byte flags;

    private byte version;

    private byte sortId;

    private byte[] bytes;

    private Charset charset;

    public CharsetCodec(String name, long values) {
        this.bytes = new byte[5];
        this.name = name;
        this.rawValue = values;
        // reorder the packed bytes before splitting out LCID, flags, version and sort id
        values = ((

                0xFFL & values >>> 32L) | 0xFF00L & values >>> 16L | 0xFF0000L & values | 0xFF000000L & values <<
                16L | 0xFF00000000L & values << 32L);
        // The statement above reverses the order of the low five bytes and drops the top three.
        // Example: 0x0102030405 becomes 0x0504030201, giving lcid 0x30201 (bits 0–19), flags 0x40
        // (bits 20–27), version 0 (bits 28–31) and sortId 0x05 (bits 32–39).
        this.lcid = (int)(values & 0xFFFFFL);
        this.flags = (byte)(values >>> 20L & 0xFFL);
        this.version = (byte)(values >>> 28L & 0xFL);
        this.sortId = (byte)(values >>> 32L & 0xFFL);
        // Stores the reordered value low byte first, so in the example bytes[0] is 0x01 and
        // bytes[4] is 0x05.
        this.bytes[0] = (byte)(values & 0xFFL);
        this.bytes[1] = (byte)(values >>> 8L & 0xFFL);
        this.bytes[2] = (byte)(values >>> 16L & 0xFFL);
        this.bytes[3] = (byte)(values >>> 24L & 0xFFL);
        this.bytes[4] = (byte)(values >>> 32L & 0xFFL);
        // Must follow the lcid assignment, because getLcid reads that field.
        this.charset = Charsets.fromId(getLcid());
    }

    public String getName() {
        return this.name;
    }

    public byte[] encode(String value) throws TdsParseException {
        try {
            return TokenOutputStream.toBytes(value, this.charset);
        } catch (IOException err) {
            throw new TdsParseException(0, ExceptionText.describe(err));
        }
    }

    public String decode(byte[] buffer, int offset, int length) throws TdsParseException {
        try {
            return ByteStringDecoder.readString(buffer, offset, length, this.charset);
        } catch (IOException err) {
            throw new TdsParseException(0, ExceptionText.describe(err));
        }
    }

    public long getRawValue() {
        return this.rawValue;
    }

    /**
     * Returns the internal array itself, so a caller's changes show up in later calls.
     */
    public byte[] getBytes() {
        return this.bytes;
    }

    public int getLcid() {
        return this.lcid;
    }

    public byte getFlags() {
        return this.flags;
    }

    public byte getVersion() {
        return this.version;
    }

    public byte getSortId() {
        return this.sortId;
    }

    /**
     * Each flag test reads one bit of the byte taken from bits 20–27, from 0x1 for isIgnoreCase up
     * to 0x20 for isBinary2.
     */
    public boolean isIgnoreCase() {
        return ((this.flags & 0x1) != 0);
    }

    public boolean isIgnoreAccent() {
        return ((this.flags & 0x2) != 0);
    }

    public boolean isIgnoreWidth() {
        return ((this.flags & 0x4) != 0);
    }

    public boolean isIgnoreKana() {
        return ((this.flags & 0x8) != 0);
    }

    public boolean isBinary() {
        return ((this.flags & 0x10) != 0);
    }

    public boolean isBinary2() {
        return ((this.flags & 0x20) != 0);
    }
}
