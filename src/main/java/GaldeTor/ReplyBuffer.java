package GaldeTor;

/**
 * The ResponseStream a cursor registers for each of its requests.
 */
public class ReplyBuffer extends ResponseStream {

	private ReplyBuffer(int timeoutSeconds) {
		super(timeoutSeconds);
	}

	public static ReplyBuffer create(int timeoutSeconds) {
		return new ReplyBuffer(timeoutSeconds);
	}
}
