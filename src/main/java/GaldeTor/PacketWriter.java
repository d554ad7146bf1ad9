package GaldeTor;

/**
 * The buffer a client request (LOGIN7) is written to before it is cut into packets.
 */
public class PacketWriter extends TokenOutputStream {
}
