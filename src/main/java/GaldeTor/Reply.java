/*
 * Parses the fixed 36-byte start of a reply, read from a ResponseStream, into the header, flags,
 * cursor id and document count. The documents stay in the stream for the caller to read.
 */
package GaldeTor;

/**
 * The 36-byte start of an OP_REPLY: the message header, the response flags, the cursor id, the
 * starting position and the number of documents that follow.
 */
public class Reply {
	/** The length of the message header plus the reply fields. */
	public static final int LENGTH = 36;
	private static final int QUERY_FAILURE = 2;
	private static final int CURSOR_NOT_FOUND = 1;

	private final ReplyHeader header;
	private final int flags;
	private final long cursorId;
	private final int returned;

	protected Reply(byte[] data, int offset) {
		header = new ReplyHeader(data, offset);
		// The fields follow the 16-byte header: flags at 16, the 8-byte cursor id at 20 and the
		// count at 32; the starting position at 28 is skipped.
		flags = StringFactory.intAt(data, offset + 16);
		cursorId = StringFactory.longAt(data, offset + 20);
		returned = StringFactory.intAt(data, offset + 32);
	}

	/**
	 * Reads the reply fields from the stream, which then holds the documents.
	 */
	public static Reply read(ResponseStream stream, int requestId) throws DecodeException {
		return new Reply(readStart(stream, requestId), 0);
	}

	protected static byte[] readStart(ResponseStream stream, int requestId) throws DecodeException {
		byte[] data = new byte[LENGTH];
		// A read may return fewer bytes than asked, so the loop runs until all 36 are in; -1
		// before that means the reply was cut short.
		for (int n = 0; n < LENGTH; ) {
			int count = stream.read(data, n, LENGTH - n);
			if (count < 0) {
				throw new DecodeException("Reply", "The reply to request " + requestId + " ended early.");
			}
			n += count;
		}
		return data;
	}

	/** True when the server reports a failed query or an unknown cursor. */
	public boolean isError() {
		// Either bit marks an error: flags of 2 or 1 make this return true.
		return (flags & (QUERY_FAILURE | CURSOR_NOT_FOUND)) != 0;
	}

	public ReplyHeader getHeader() {
		return header;
	}

	public long getCursorId() {
		return cursorId;
	}

	public int getReturnedCount() {
		return returned;
	}
}
