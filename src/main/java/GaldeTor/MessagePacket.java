/*
 * TDS packet with a single message payload. encode and decode hand the header fields and payload
 * to TokenCodec in both directions.
 */
package GaldeTor;

/**
 * A TDS packet whose payload is one message: written and read with its 8-byte header by TokenCodec.
 */
public class MessagePacket extends ParsedPacket {

    public void setType(int type) {
        header.type = (short) type;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] encode() {
        // The payload must be set first, because its length is read here and a null payload would
        // throw.
        return TokenCodec.buildPacket(header.type, header.status, (short) header.spid, header.packetId, payload, payload.length);
    }

    public void decode(byte[] data) {
        ParsedPacket packet = TokenCodec.parsePacket(data);
        if (packet == null) {
            // TokenCodec returns null for data shorter than the length in its header; here that
            // becomes a TdsParseException with code 1.
            throw new TdsParseException(1, "The packet is shorter than its header says.");
        }
        header = packet.header;
        payload = packet.payload;
    }
}
