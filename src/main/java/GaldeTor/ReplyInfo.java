package GaldeTor;

/**
 * Reply as the cursor reads it from its ReplyBuffer.
 */
public class ReplyInfo extends Reply {

	private ReplyInfo(byte[] data) {
		super(data, 0);
	}

	public static ReplyInfo read(ReplyBuffer stream, int requestId) throws DecodeException {
		return new ReplyInfo(readStart(stream, requestId));
	}
}
