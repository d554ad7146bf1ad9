/*
 * Receives status reports as text: the response status line, connection events with a code, and
 * plain status messages.
 */
package GaldeTor;

/**
 * Status reports of an HTTP component.
 */
public interface HttpStatusListener {
  /** The status line of a response. */
  void onStatus(String httpVersion, int statusCode, String description);

  void onConnectionStatus(String event, int statusCode, String description);

  void onStatusMessage(String message);
}
