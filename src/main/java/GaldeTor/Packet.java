/*
 * Holds one signature subpacket. Its raw body is loaded from a buffer, and it is decoded into
 * subclass fields only when first needed. load checks the length and type and copies the body.
 * ensureParsed runs decodeBody once, reading through readUnsigned and readInto, which share a
 * position cursor. encode writes the fields back through encodeBody and prefixes the length and
 * type byte. Subclasses call configure to set the expected type before load.
 */
package GaldeTor;

import java.util.Arrays;

/**
 * Base of the signature subpackets (RFC 4880 5.2.3.1): a type, a critical flag and a body that is
 * decoded on first use.
 */
abstract class Packet {
    protected DigestBuffer text = new DigestBuffer();

    private int type;

    private boolean critical;

    private byte[] body;

    /**
     * The read cursor into body, reset to zero before each decode.
     */
    private int position;

    protected void configure(int type, boolean critical) {
        this.type = type;
        this.critical = critical;
    }

    /** Loads a whole subpacket (length, type byte, body) from data at offset; returns its size. */
    public int load(byte[] data, int offset) {
        int n = PgpPacketBase.lengthSize(data, offset);
        int len = PgpPacketBase.readLength(data, offset);
        // The length counts the type byte plus the body, so it must be at least 1 and must fit in
        // data after the length bytes.
        if (len < 1 || offset + n + len > data.length)
            throw new PgpException(105, "Subpacket length is out of range.");
        if ((data[offset + n] & 0x7F) != this.type)
            throw new PgpException(105, "Subpacket type " + (data[offset + n] & 0x7F) + " is not " + this.type + ".");
        // Bit 7 of the type byte is the critical flag and bits 0-6 are the type. A loaded flag
        // replaces the one given to configure.
        this.critical = (data[offset + n] & 0x80) != 0;
        this.body = Arrays.copyOfRange(data, offset + n + 1, offset + n + len);
        // Returns the number of bytes consumed, so a caller can move offset to the next subpacket.
        return n + len;
    }

    /** Writes the whole subpacket. */
    public void encode(DigestBuffer out) throws PgpException {
        // Decoding first makes sure a loaded but unread body reaches the subclass fields before
        // they are written back.
        ensureParsed();
        DigestBuffer b = new DigestBuffer();
        encodeBody(b);
        // Adds one for the type byte: a 4-byte body gives length 5, written as the single byte 5.
        PgpPacketBase.writeLength(out, b.size() + 1);
        out.writeByte((this.critical ? 0x80 : 0) | this.type);
        out.write(b.getBuffer(), b.size());
    }

    protected void ensureParsed() throws PgpException {
        if (this.body != null) {
            this.position = 0;
            decodeBody();
            // Dropping the body makes later calls do nothing. Decoding therefore happens at most
            // once and never overwrites fields set after it.
            this.body = null;
        }
    }

    protected void writeUnsigned(DigestBuffer s, int value, int nBytes) {
        PgpPacketBase.writeNumber(s, value, nBytes);
    }

    protected int readUnsigned(int nBytes) throws PgpException {
        if (this.position + nBytes > this.body.length)
            throw new PgpException(105, "Subpacket " + this.type + " is too short.");
        this.position += nBytes;
        // Reads big-endian after the bounds check.
        return (int)PgpPacketBase.readNumber(this.body, this.position - nBytes, nBytes);
    }

    /** Reads len bytes (-1: the rest of the body) into out. */
    protected void readInto(DigestBuffer out, int len) throws PgpException {
        // A negative len takes everything from the cursor to the end of the body.
        if (len < 0)
            len = this.body.length - this.position;
        if (this.position + len > this.body.length)
            throw new PgpException(105, "Subpacket " + this.type + " is too short.");
        out.write(this.body, this.position, len);
        this.position += len;
    }

    @Override
    public String toString() {
        // The shared text buffer is cleared on every call, so the previous result's contents are
        // discarded.
        this.text.clear();
        this.text.append("Subpacket " + this.type + (this.critical ? " (critical)" : ""));
        return this.text.asString();
    }

    protected abstract void encodeBody(DigestBuffer s) throws PgpException;

    protected abstract void decodeBody() throws PgpException;
}
