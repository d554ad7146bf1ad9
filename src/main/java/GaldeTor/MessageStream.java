package GaldeTor;

/**
 * The ResponseStream a ReplyReader reads a reply from.
 */
public class MessageStream extends ResponseStream {

	protected MessageStream(int timeoutSeconds) {
		super(timeoutSeconds);
	}
}
