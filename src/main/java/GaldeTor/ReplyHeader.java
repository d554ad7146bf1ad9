/*
 * Reads a reply header's length and its responseTo field from a byte array at the given offset.
 */
package GaldeTor;

/**
 * The message header of an OP_REPLY: its length and the id of the request it answers
 * (responseTo). The server's own id (offset 4) and the opcode (offset 12) are not needed.
 */
public class ReplyHeader {
	private final int length;
	private final int responseTo;

	ReplyHeader(byte[] data, int offset) {
		length = StringFactory.intAt(data, offset);
		responseTo = StringFactory.intAt(data, offset + 8);
	}

	/**
	 * The id of the request this reply answers: the header's responseTo field, by which replies
	 * are routed and unregistered. The server numbers its own messages separately.
	 */
	public int getRequestId() {
		return responseTo;
	}

	public int getLength() {
		return length;
	}
}
