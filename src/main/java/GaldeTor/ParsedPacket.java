/*
 * Pairs a header with its payload. The no-argument constructor supplies a fresh header, and
 * payload stays null until assigned.
 */
package GaldeTor;

/**
 * A TDS packet: its header and the bytes after it.
 */
public class ParsedPacket {
    public PacketHeader header;

    public byte[] payload;

    public ParsedPacket() {
        this(new PacketHeader());
    }

    public ParsedPacket(PacketHeader header) {
        this.header = header;
    }
}
