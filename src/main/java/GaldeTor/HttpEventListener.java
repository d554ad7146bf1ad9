/*
 * Callbacks for the stages of an HTTP request: connecting and disconnecting, transfers in each
 * direction, headers, cookies, redirects, server certificates and errors. Two of the callbacks can
 * also answer back to the component.
 */
package GaldeTor;

/**
 * Events of an HTTP component during a request.
 */
public interface HttpEventListener {
  void onConnected(int statusCode, String description);

  void onDisconnected(int statusCode, String description);

  void onStartTransfer(int direction);

  void onEndTransfer(int direction);

  void onError(int errorCode, String description);

  void onHeader(String field, String value);

  /** A redirect to location; setting accept[0] to false stops it. */
  void onRedirect(String location, boolean[] accept);

  void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

  /**
   * accept is a one-element array, as in onRedirect, so the listener can write its decision into
   * accept[0] for the caller to read.
   */
  void onServerCertificate(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept);

  void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
