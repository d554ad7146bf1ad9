/*
 * Passes reply bytes from the reader thread to the requesting thread. append queues chunks and
 * wakes readers, setLength marks where the reply ends, and fail wakes readers with an error. All
 * methods share the instance lock, and read waits on it while no chunk is queued.
 */
package GaldeTor;

import java.util.LinkedList;

/**
 * The bytes of one reply, appended by the reader thread and read by the requester. A read waits
 * for data up to the timeout, and returns -1 once the whole reply has been read.
 */
public class ResponseStream {
	private final LinkedList<byte[]> parts = new LinkedList<byte[]>();
	private final long timeoutMillis;
	private int length = -1;
	private int consumed;
	private int partOffset;
	private String failure;

	protected ResponseStream(int timeoutSeconds) {
		// A value of 0 or less means 60 seconds; 5 gives 5000 ms.
		this.timeoutMillis = (timeoutSeconds > 0 ? timeoutSeconds : 60) * 1000L;
	}

	/**
	 * A stream whose reads wait at most the timeout in seconds (60 when 0 or less).
	 */
	public static ResponseStream create(int timeoutSeconds) {
		return new ResponseStream(timeoutSeconds);
	}

	/** Sets the length of the whole reply, header included. */
	public synchronized void setLength(int length) {
		this.length = length;
	}

	public synchronized void append(byte[] data) {
		parts.add(data);
		notifyAll();
	}

	/** Ends every read with an error, when the connection is lost. */
	public synchronized void fail(String message) {
		failure = message;
		notifyAll();
	}

	public int read(byte[] buffer) throws DecodeException {
		return read(buffer, 0, buffer.length);
	}

	public synchronized int read(byte[] buffer, int offset, int count) throws DecodeException {
		// The deadline is fixed once per call, so waking without data does not extend it.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (parts.isEmpty()) {
			// End of reply is checked before failure, so a reply read in full still ends with -1
			// even after fail; while the length is still -1 the read keeps waiting.
			if (length >= 0 && consumed >= length) {
				return -1;
			}
			if (failure != null) {
				throw new DecodeException("ResponseStream", failure);
			}
			long wait = end - System.currentTimeMillis();
			if (wait <= 0) {
				throw new DecodeException("ResponseStream", "Timed out waiting for the server's reply.");
			}
			try {
				wait(wait);
			} catch (InterruptedException ex) {
				throw new DecodeException("ResponseStream", "Interrupted waiting for the server's reply.");
			}
		}
		byte[] part = parts.getFirst();
		// Bytes are copied from the first chunk only, so a read can return fewer than count bytes;
		// callers loop, as Reply.readStart does.
		int n = Math.min(count, part.length - partOffset);
		System.arraycopy(part, partOffset, buffer, offset, n);
		partOffset += n;
		consumed += n;
		if (partOffset == part.length) {
			parts.removeFirst();
			partOffset = 0;
		}
		return n;
	}
}
