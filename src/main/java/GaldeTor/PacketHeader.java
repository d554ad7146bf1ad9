/*
 * A plain mutable holder for packet header fields, with no validation or encoding of its own. Code
 * that reads or writes a header sets and reads the public fields directly.
 */
package GaldeTor;

/**
 * Header of a packet; the base of PgpKeyPacketBase and AbstractDriverBase.
 */
public class PacketHeader {
    /** TDS: the packet type, e.g. 0x01 SQL batch, 0x10 LOGIN7, 0x12 PRELOGIN. */
    public short type;

    /** TDS: the status bits; bit 0 ends the message. */
    public short status;

    /** TDS: the packet length, header included. */
    public int length;

    /** TDS: the server process id (the channel of the connection). */
    public int spid;

    /** TDS: the packet's sequence number within its message. */
    public short packetId;

    public byte window;
}
