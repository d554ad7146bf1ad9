package GaldeTor;

/**
 * Header of a packet; the base of PgpKeyPacketBase and AbstractDriverBase.
 */
public class PacketHeader {
}
