/*
 * Two callbacks: a coded status message, and progress given as completed against total size.
 */
package GaldeTor;

/**
 * Receives the status and progress events of a CipherEngine.
 */
public interface CipherEventSink
{
	void notifyStatus(int statusCode, String status);

	void notifyProgress(long totalSize, int completedSize);
}
