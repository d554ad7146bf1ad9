/*
 * Callback interface through which a CalDAV client hands out what it gets and does: free/busy
 * periods and calendar components from reports, HTTP status lines, headers, redirects and cookies,
 * transfer progress, connection changes, log lines and errors. An implementation receives each
 * event as a separate call and decides what to do with it; nothing here returns a value.
 */
package GaldeTor;

/**
 * Receives the events of a PropertyWriter (CalDAV client): results, HTTP progress and errors.
 */
public interface CalDavEventSink {
  /** One FREEBUSY period of a free/busy report. */
  void fireFreeBusy(String fbType, String value);

  /** One calendar component: its href, status, ETag and calendar data. */
  void fireEventDetails(String url, String status, String etag, String data);

  void fireError(int code, String description);

  void fireTransfer(int direction, long bytes, int percentDone, byte[] text);

  void fireStatus(String httpVersion, int statusCode, String description);

  void fireConnected(int statusCode, String description);

  void fireDisconnected(int statusCode, String description);

  void fireHeader(String field, String value);

  void fireRedirect(String location, boolean[] accept);

  void fireLog(String message, int level, String type);

  void fireStartTransfer(int direction);

  void fireEndTransfer(int direction);

  void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

  void fireAuthorization(int op, String cookie, String authorizationPrefix);
}
