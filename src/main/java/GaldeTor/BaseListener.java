package GaldeTor;

/**
 * The events that every component listener receives: status changes and progress.
 */
public interface BaseListener {

	/**
	 * Receives a status code and its description.
	 */
	public void onStatus(final int statusCode, final String status);

	/**
	 * Receives the progress of a transfer: the total size and the part completed.
	 */
	public void onProgress(final long totalSize, final int completedSize);
}
