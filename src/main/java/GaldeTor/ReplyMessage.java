package GaldeTor;

/**
 * Reply as a ReplyReader returns it.
 */
public class ReplyMessage extends Reply {

	protected ReplyMessage(byte[] data, int offset) {
		super(data, offset);
	}
}
