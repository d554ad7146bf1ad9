/*
 * Every public request method ends in the private send. send records the URL and body, passes the
 * one-shot requestHeaders string to HttpComponent's send, and then stores and reports the outcome
 * in order: the rebuilt request head, the status line, each response header, then the body.
 * Request-specific lines (Destination, Depth, Range, Lock-Token, If) are put in requestHeaders
 * just before send and cleared in its finally block, so they reach one request only. A token taken
 * by lockResource is sent back in an If header by copy, move and delete until unlockResource drops
 * it. Any status of 400 or above is fired as an error and thrown, after the response has been
 * stored.
 */
package GaldeTor;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A WebDAV client (RFC 4918) on HttpComponent: requests with any method and an XML body, COPY,
 * MOVE, LOCK, UNLOCK and DELETE, the status and headers of the last response, and events that a
 * subclass overrides. The request URL is kept here, apart from any URL a subclass gives getURL.
 */
public abstract class WebDavClient extends HttpComponent {
  /** The request methods of execute: 0 GET, 1 HEAD, 2 POST, 3 OPTIONS, 4 DELETE, 5 PUT. */
  private static final String[] METHODS = {"GET", "HEAD", "POST", "OPTIONS", "DELETE", "PUT"};

  /** Progress of the request (0) and of the response (1). */
  protected TransferCounter[] transferProgress = {new TransferCounter(), new TransferCounter()};
  /** Set by a subclass while it sends a request of its own; PropertyWriter then mutes header events. */
  protected Object nestedRequest;
  /** The XmlNamespace entries declared on request bodies. */
  protected Vector namespaces = new Vector();
  /** The NameValueLine headers of the last response. */
  protected Vector responseHeaders = new Vector();
  /** The request line and headers of the last request. */
  protected byte[] requestHeaderBytes = new byte[0];
  /** The body of the last request. */
  protected String requestBody = "";

  private String requestUrl = "";
  private String customMethod = "";
  /**
   * Extra header lines for the next send only; send empties it in its finally block whether the
   * request succeeds or fails.
   */
  private String requestHeaders = "";
  /**
   * The same array handed to super.setPostData, kept so execute and executeCustom can pass it to
   * send; null until set.
   */
  private byte[] postData;
  /**
   * Built by send as "HTTP/1.1 " plus the status code, with no reason phrase; "" until a response
   * has arrived.
   */
  private String statusLine = "";
  private byte[] responseBody = new byte[0];
  /**
   * The Lock-Token value of the last successful LOCK, or "" when none is held; collectHeaders and
   * unlockResource read it.
   */
  private String lockToken = "";
  /**
   * 0 means doGet sends no Range header.
   */
  private long startByte;
  private int authScheme;

  /** Gives the share of an expected total that a byte count is. */
  protected static class TransferCounter {
    /**
     * -1 until set; send sets the response counter's total to the body length.
     */
    private long total = -1;

    /** The percentage done, or -1 when the total is unknown. */
    public int percentDone(long bytes) {
      // With a total of 400, 100 bytes give 25 and 500 bytes are capped at 100; a total of 0 or
      // below gives -1 instead of dividing by zero.
      return total <= 0 ? -1 : (int) Math.min(100, bytes * 100 / total);
    }
  }

  public WebDavClient(Object owner, Object parent) {
    super(owner, parent);
  }

  /** Receives errors; the base does nothing with events. */
  public void fireError(int code, String description) {
  }

  public void fireTransfer(int direction, long bytes, byte[] text) {
  }

  public void fireStatus(String httpVersion, int statusCode, String description, String url) {
  }

  public void fireConnected(int statusCode, String description) {
  }

  public void fireHeader(String field, String value) {
  }

  public void fireRedirect(String location, boolean[] accept) {
  }

  public void fireLog(String message, int level, String type) {
  }

  public void fireStartTransfer(int direction) {
  }

  public void fireEndTransfer(int direction) {
  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  public void fireDisconnected(int statusCode, String description) {
  }

  public void fireAuthorization(int op, String cookie, String authorizationPrefix) {
  }

  /** Called after each result a subclass reports; the base does nothing. */
  protected void completeEvent() {
  }

  /** The URL of the next request. */
  public void setURL(String url) {
    requestUrl = url;
  }

  /** The URL of the last request. */
  public String getURL() {
    return requestUrl;
  }

  /** Back to the default settings: no namespaces, headers, lock token or response. */
  public void reset() {
    // Fresh Vectors rather than cleared ones, so lists obtained earlier keep their contents.
    namespaces = new Vector();
    responseHeaders = new Vector();
    requestHeaderBytes = new byte[0];
    requestBody = "";
    requestUrl = "";
    customMethod = "";
    statusLine = "";
    responseBody = new byte[0];
    lockToken = "";
    startByte = 0;
    authScheme = 0;
    resetRequestHeaders();
  }

  /** Sets ("Name=Value") or gets ("Name") a configuration option. */
  public String config(String setting) throws CalendarException {
    // Every call goes through the overload below, which a subclass overrides to answer its own
    // option names.
    return config(new OptionAccessor(setting));
  }

  protected String config(OptionAccessor accessor) throws CalendarException {
    // The base knows no option, so a name that no subclass handles ends here with code 203.
    throw new CalendarException(203, "Unknown configuration setting: " + accessor.getName() + ".");
  }

  /** Clears the content type, extra headers and body of the next request. */
  public void resetRequestHeaders() {
    // setPostData(null) also clears the copy that execute and executeCustom send.
    setContentType(null);
    setOtherHeaders("");
    setPostData(null);
    requestHeaders = "";
  }

  /** The headers the component adds to a request: the If header of a lock it holds. */
  public TextBuffer collectHeaders() {
    TextBuffer headers = new TextBuffer();
    // Empty when no lock is held, so callers may always append the result.
    if (lockToken.length() > 0) {
      // The token goes in exactly as the Lock-Token header gave it, inside the parentheses of a
      // single If list.
      headers.append("If: (" + lockToken + ")\r\n");
    }
    return headers;
  }

  @Override
  public void setPostData(byte[] postData) {
    // Both copies must agree: the superclass keeps its own, and execute sends this one.
    super.setPostData(postData);
    this.postData = postData;
  }

  /** The method executeCustom sends; "" for none. */
  public void setCustomMethod(String method) {
    // null is stored as "", which executeCustom treats as no custom method.
    customMethod = method == null ? "" : method;
  }

  /** Sends one of the methods listed at METHODS to the URL set, with the post data set. */
  public void execute(int method) throws CalendarException {
    // Only POST (2) and PUT (5) carry the post data; an index outside 0 to 5 throws
    // ArrayIndexOutOfBoundsException before anything is sent.
    send(METHODS[method], requestUrl, method == 2 || method == 5 ? postData : null);
  }

  /** Sends the custom method, or else the method as for execute. */
  public void executeCustom(int method) throws CalendarException {
    // Unlike execute, the post data goes with every method here, GET included.
    send(customMethod.length() > 0 ? customMethod : METHODS[method], requestUrl, postData);
  }

  /** GET, from the start byte on when one is set. */
  public void doGet(String url) throws CalendarException {
    // With startByte 1000 the header is "Range: bytes=1000-", asking for byte 1000 to the end; the
    // url argument, not the one from setURL, is the target.
    if (startByte > 0) {
      requestHeaders = "Range: bytes=" + startByte + "-\r\n";
    }
    send("GET", url, null);
  }

  /** Sends an XML body; a REPORT goes with "Depth: 1", so it covers the members of a collection. */
  public void sendWithMethod(String url, String method, String xmlBody) throws CalendarException {
    setContentType("text/xml; charset=utf-8");
    // Any other method gets no extra lines, replacing whatever was left in requestHeaders.
    requestHeaders = method.equals("REPORT") ? "Depth: 1\r\n" : "";
    send(method, url, LdapUtil.stringToBytes(xmlBody));
  }

  public void copyResource(String source, String destination) throws CalendarException {
    requestHeaders = "Destination: " + URI.create(source).resolve(destination) + "\r\n" + collectHeaders();
    send("COPY", source, null);
  }

  public void moveResource(String source, String destination) throws CalendarException {
    // Resolved as in copyResource, with the If header of a held lock after it.
    requestHeaders = "Destination: " + URI.create(source).resolve(destination) + "\r\n" + collectHeaders();
    send("MOVE", source, null);
  }

  /** An exclusive write lock; its token is kept for collectHeaders and unlockResource. */
  public void lockResource(String url) throws CalendarException {
    // getNamespaceAttributes declares DAV: with prefix D when no DAV: entry exists yet, so the D:
    // elements below are bound.
    String d = getDavPrefix();
    String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<" + d + "lockinfo" + getNamespaceAttributes()
        + "><" + d + "lockscope><" + d + "exclusive/></" + d + "lockscope><" + d + "locktype><" + d
        + "write/></" + d + "locktype></" + d + "lockinfo>\r\n";
    // No If header and no leftover lines go with a LOCK.
    requestHeaders = "";
    send("LOCK", url, LdapUtil.stringToBytes(body));
    // Read only after send returns; on an error status send throws first and the previous token
    // stays.
    NameValueLine token = LineParser.findLine(responseHeaders, "Lock-Token");
    // A response without Lock-Token leaves no lock on record.
    lockToken = token == null ? "" : token.getValue();
  }

  public void unlockResource(String url) throws CalendarException {
    // With no lock held, this sends an empty Lock-Token value.
    requestHeaders = "Lock-Token: " + lockToken + "\r\n";
    send("UNLOCK", url, null);
    // Cleared only when UNLOCK succeeds; a failing status throws from send and keeps the token.
    lockToken = "";
    setOtherHeaders(""); // the If header of the lock, left there by a PUT or OPTIONS of its holder
  }

  public void deleteResource(String url) throws CalendarException {
    // With no lock held the text is empty and DELETE goes without extra lines.
    requestHeaders = collectHeaders().toString();
    send("DELETE", url, null);
  }

  /** The request, the status and headers reported, the body kept; an error status is thrown. */
  private void send(String method, String url, byte[] body) throws CalendarException {
    // Recorded before sending, so getURL and requestBody describe this request even when it fails.
    requestUrl = url;
    requestBody = body == null ? "" : LdapUtil.bytesToString(body);
    HttpResponse<byte[]> response;
    try {
      response = send(method, url, requestHeaders, body);
    } catch (ExceptionFormatter e) {
      // When no response is obtained at all, this is reported as 101 and the status, headers and
      // body of the previous response stay as they were.
      fireError(101, e.getMessage());
      throw new CalendarException(101, e.getMessage());
    } finally {
      // Runs on success and failure alike, so lines meant for this request never reach the next
      // one.
      requestHeaders = "";
    }
    TextBuffer head = new TextBuffer();
    head.append(method + " " + url + " HTTP/1.1\r\n");
    // The headers are read back from the request that the response carries; the request line
    // always says HTTP/1.1, whichever version was used.
    for (Map.Entry<String, List<String>> h : response.request().headers().map().entrySet()) {
      for (String v : h.getValue()) {
        head.append(h.getKey() + ": " + v + "\r\n");
      }
    }
    // A blank line ends the head, as on the wire.
    requestHeaderBytes = LdapUtil.stringToBytes(head.getText() + "\r\n");
    int code = response.statusCode();
    // No reason phrase is available here, so the status line and fireStatus carry the code only.
    statusLine = "HTTP/1.1 " + code;
    fireStatus("HTTP/1.1", code, "", url);
    // A new Vector, so an earlier response's headers never mix in; each value of a repeated header
    // becomes its own entry and its own event.
    responseHeaders = new Vector();
    for (Map.Entry<String, List<String>> h : response.headers().map().entrySet()) {
      for (String v : h.getValue()) {
        responseHeaders.addElement(new NameValueLine(h.getKey(), v));
        fireHeader(h.getKey(), v);
      }
    }
    responseBody = response.body();
    // Setting the total to the body length makes percentDone of that length give 100.
    transferProgress[1].total = responseBody.length;
    fireTransfer(1, responseBody.length, responseBody);
    // Status, headers and body are already stored, so a caller that catches the exception can
    // still read the error response.
    if (code >= 400) {
      fireError(code, statusLine);
      throw new CalendarException(code, method + " " + url + ": " + statusLine);
    }
  }

  public byte[] getResponseBody() {
    return responseBody;
  }

  /** "HTTP/1.1 207" for the last response. */
  public String getStatusLine() {
    return statusLine;
  }

  /** The response headers, one "Name: value" line each. */
  public String getResponseHeaderText() {
    TextBuffer text = new TextBuffer();
    for (int i = 0; i < responseHeaders.size(); i++) {
      NameValueLine h = (NameValueLine) responseHeaders.elementAt(i);
      text.append(h.getName() + ": " + h.getValue() + "\r\n");
    }
    return text.getText();
  }

  /** Adds an XML namespace to request bodies; reset removes them all. */
  public void addNamespace(String prefix, String uri) {
    namespaces.addElement(new XmlNamespace(uri, prefix));
  }

  /** The namespace declarations for a root element, each after a space. */
  public String getNamespaceAttributes() {
    // DAV: is added first, so the result is never empty: after only addNamespace("C", "urn:x") the
    // text is ' xmlns:C="urn:x" xmlns:D="DAV:"', and an empty prefix gives a default '
    // xmlns="..."'.
    ensureNamespaces();
    TextBuffer text = new TextBuffer();
    for (int i = 0; i < namespaces.size(); i++) {
      XmlNamespace ns = (XmlNamespace) namespaces.elementAt(i);
      text.append(" xmlns" + (ns.getPrefix().length() > 0 ? ":" + ns.getPrefix() : "") + "=\"" + ns.getUri() + "\"");
    }
    return text.getText();
  }

  /** Adds the DAV: namespace when none is declared. */
  protected void ensureNamespaces() {
    for (int i = 0; i < namespaces.size(); i++) {
      // Any entry with the DAV: URI counts, whatever its prefix.
      if ("DAV:".equals(((XmlNamespace) namespaces.elementAt(i)).getUri())) {
        return;
      }
    }
    // The entry stays until reset, so later calls find it and add no second one.
    namespaces.addElement(new XmlNamespace("DAV:", "D"));
  }

  /** The prefix of DAV: elements, with its colon. */
  protected String getDavPrefix() {
    return "D:";
  }

  /** The first byte doGet asks for (a Range request when above 0). */
  public void setStartByte(long startByte) {
    this.startByte = startByte;
  }

  /** Kept for the AuthScheme option; credentials (setUser, setPassword) answer a basic challenge. */
  public int getAuthScheme() {
    return authScheme;
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = authScheme;
  }
}
