/*
 * Performs HTTP requests in two ways. get and post go through request, which runs its own redirect
 * loop on HttpURLConnection with the proxy or firewall from open and tells the listeners about
 * each response. send uses a lazily built java.net.http client for any method. Both leave the
 * response body in transferredData and set the converter's source charset from the Content-Type,
 * so getTransferredData and converter describe the last response. Settings are plain fields read
 * on each request, so they must be set before get, post or send is called.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * An HTTP client on the JDK's HttpURLConnection: GET or POST with extra headers, credentials,
 * redirects and an HTTP proxy or firewall. It reports the status line and headers to its
 * listeners; an error status ends the request with an ExceptionFormatter.
 */
public class HttpComponent {
  /** Turns the response body into text. */
  public final CharsetConverter converter = new CharsetConverter();

  private final HttpEventListener events;
  private final HttpStatusListener status;
  private long transferLimit = -1;
  private String user;
  private String password;
  private int timeout = 60;
  private String httpMethod;
  private String otherHeaders = "";
  private int maxRedirects = 20;
  private int followRedirects;
  private String userAgent;
  private String contentType;
  private byte[] postData;
  private ProxySettings proxy;
  private FirewallSettings firewall;
  private byte[] transferredData = new byte[0];
  private HttpClient client;
  private boolean keepAlive = true;

  /** Each argument receives the events of the interface it implements. */
  public HttpComponent(Object events, Object status) {
    // An argument that does not implement the listener interface is dropped, and those events are
    // not reported.
    this.events = events instanceof HttpEventListener ? (HttpEventListener) events : null;
    this.status = status instanceof HttpStatusListener ? (HttpStatusListener) status : null;
  }

  /** The most body bytes kept; -1 keeps all. */
  public void setTransferLimit(long transferLimit) {
    this.transferLimit = transferLimit;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** Connect and read timeout in seconds; 0 waits forever. */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /** The method post sends. */
  public void setHttpMethod(String httpMethod) {
    this.httpMethod = httpMethod;
  }

  /** More request headers, "Name: value" lines. */
  public void setOtherHeaders(String otherHeaders) {
    this.otherHeaders = otherHeaders;
  }

  public void setMaxRedirects(int maxRedirects) {
    this.maxRedirects = maxRedirects;
  }

  /** 0 never, 1 always follows redirects. */
  public void setFollowRedirects(int followRedirects) {
    this.followRedirects = followRedirects;
  }

  /** Sets an option given as name=value; the option known is useragent. */
  public void addConfig(String setting) throws ExceptionFormatter {
    int eq = setting.indexOf('=');
    // The name is trimmed and compared case-insensitively; the value is kept as written, so
    // "useragent=Foo/1.0" sets "Foo/1.0" and "useragent = Foo" keeps the leading space.
    if (eq < 0 || !setting.substring(0, eq).trim().equalsIgnoreCase("useragent")) {
      throw new ExceptionFormatter("Unknown config setting: " + setting);
    }
    userAgent = setting.substring(eq + 1);
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setPostData(byte[] postData) {
    this.postData = postData;
  }

  public void setProxy(ProxySettings proxy) {
    this.proxy = proxy;
  }

  public void setFirewall(FirewallSettings firewall) {
    this.firewall = firewall;
  }

  /** The body of the last response. */
  public byte[] getTransferredData() {
    return transferredData;
  }

  public void get(String url) throws ExceptionFormatter {
    request("GET", url, null);
  }

  /** Sends the post data with the HTTP method set (POST if none). */
  public void post(String url) throws ExceptionFormatter {
    // A null postData still sends an empty body, so the output stream is opened and Content-Type
    // is set if given.
    request(httpMethod == null ? "POST" : httpMethod.toUpperCase(), url, postData == null ? new byte[0] : postData);
  }

  private void request(String method, String url, byte[] body) throws ExceptionFormatter {
    try {
      // Each pass opens a new connection for the current url and method; redirects counts the
      // redirects followed.
      for (int redirects = 0;; redirects++) {
        HttpURLConnection conn = open(new URL(url));
        conn.setRequestMethod(method);
        // The timeout is in seconds; 0 gives 0 ms, which HttpURLConnection treats as no limit.
        conn.setConnectTimeout(timeout * 1000);
        conn.setReadTimeout(timeout * 1000);
        if (userAgent != null) {
          conn.setRequestProperty("User-Agent", userAgent);
        }
        // Lines without a colon, or starting with one, are skipped; addRequestProperty lets a name
        // repeat.
        for (String line : otherHeaders.split("\r?\n")) {
          int colon = line.indexOf(':');
          if (colon > 0) {
            conn.addRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
          }
        }
        if (body != null) {
          if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
          }
          conn.setDoOutput(true);
          try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
          }
        }
        // getResponseCode sends the request and reads the status, so it must come after the body
        // is written.
        int code = conn.getResponseCode();
        if (status != null) {
          // Header field 0 is the status line: "HTTP/1.1 404 Not Found" reports "HTTP/1.1", 404
          // and "Not Found".
          String statusLine = conn.getHeaderField(0);
          status.onStatus(statusLine == null ? "" : statusLine.split(" ")[0], code, conn.getResponseMessage());
        }
        if (events != null) {
          for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
            // The null key holds the status line, which is skipped here.
            for (String v : h.getKey() == null ? List.<String>of() : h.getValue()) {
              events.onHeader(h.getKey(), v);
            }
          }
        }
        String location = conn.getHeaderField("Location");
        // 304 is not treated as a redirect, and followRedirects must be exactly 1. Instance
        // redirects are off in open, so only this loop follows them.
        if (code >= 300 && code < 400 && code != 304 && location != null && followRedirects == 1) {
          // An array, so the listener can set accept[0] to false; the redirect response is then
          // read as the final one.
          boolean[] accept = { true };
          if (events != null) {
            events.onRedirect(location, accept);
          }
          if (accept[0]) {
            // With maxRedirects 20, twenty redirects are followed and the twenty-first throws.
            if (redirects >= maxRedirects) {
              throw new ExceptionFormatter("Too many redirects (" + maxRedirects + ").");
            }
            url = URI.create(url).resolve(location).toString();
            // 303 always turns into GET without a body, 301 and 302 do so for non-GET methods, and
            // 307 and 308 keep the method and body.
            if (code == 303 || (code != 307 && code != 308 && !method.equals("GET"))) {
              method = "GET";
              body = null;
            }
            conn.disconnect();
            continue;
          }
        }
        // An error status has its body on the error stream, which can be null; read then gives an
        // empty array.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        transferredData = read(in);
        converter.setSourceCharset(charsetOf(conn.getContentType()));
        // The body and charset are stored before the throw, so the caller can still read the error
        // body; the message is, for example, "404 Not Found".
        if (code >= 400) {
          throw new ExceptionFormatter(code + " " + conn.getResponseMessage());
        }
        return;
      }
    } catch (IOException | IllegalArgumentException e) {
      // IllegalArgumentException covers bad URIs from URI.create as well as IO failures.
      throw new ExceptionFormatter(ExceptionFormatter.messageOf(e));
    }
  }

  /** false opens a new connection for each request of send. */
  public void setKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  /**
   * Sends any method, WebDAV's too (HttpURLConnection refuses those), on java.net.http with the
   * credentials, timeout, user agent and other headers set here, plus the given header lines and
   * body (sent with the content type set here). An error status is returned, not thrown.
   */
  protected HttpResponse<byte[]> send(String method, String url, String headers, byte[] body)
      throws ExceptionFormatter {
    try {
      // The client is built once and reused, so credentials set later only take effect once it is
      // dropped, which happens after each send when keepAlive is false.
      if (client == null) {
        HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
        if (user != null) {
          b.authenticator(authenticator(user, password));
        }
        client = b.build();
      }
      HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url)).method(method,
          body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
      // Unlike request, a 0 timeout sets no timeout at all here.
      if (timeout > 0) {
        rq.timeout(java.time.Duration.ofSeconds(timeout));
      }
      if (userAgent != null) {
        rq.header("User-Agent", userAgent);
      }
      if (body != null && contentType != null && contentType.length() > 0) {
        rq.header("Content-Type", contentType);
      }
      // otherHeaders come first, then the given lines; a line without a colon is skipped.
      for (String line : (otherHeaders + "\r\n" + headers).split("\r?\n")) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          rq.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
      }
      HttpResponse<byte[]> response = client.send(rq.build(), HttpResponse.BodyHandlers.ofByteArray());
      // The whole body is kept; transferLimit is not applied here.
      transferredData = response.body();
      converter.setSourceCharset(charsetOf(response.headers().firstValue("Content-Type").orElse(null)));
      return response;
    } catch (IOException | IllegalArgumentException e) {
      throw new ExceptionFormatter(ExceptionFormatter.messageOf(e));
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching InterruptedException clears.
      Thread.currentThread().interrupt();
      throw new ExceptionFormatter(ExceptionFormatter.messageOf(e));
    } finally {
      if (!keepAlive) {
        client = null;
      }
    }
  }

  private HttpURLConnection open(URL url) throws IOException {
    Proxy p = Proxy.NO_PROXY;
    String proxyUser = null;
    String proxyPassword = null;
    // The proxy settings win when they name a host or auto-detect; otherwise the firewall is used,
    // and with neither the connection is direct.
    FirewallSettings f = proxy != null && (proxy.autoDetect || proxy.host != null) ? proxy : firewall;
    if (f != null && (f.autoDetect || f.host != null)) {
      // Auto-detect takes the first proxy the system selector returns for this URL; otherwise type
      // 1 is an HTTP proxy and anything else SOCKS.
      p = f.autoDetect ? ProxySelector.getDefault().select(URI.create(url.toString())).get(0)
          : new Proxy(f.type == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(f.host, f.port));
      // The firewall's credentials are always used; the proxy's only when its authScheme is not 3.
      if (f != proxy || proxy.authScheme != 3) {
        proxyUser = f.user;
        proxyPassword = f.password;
      }
    }
    HttpURLConnection conn = (HttpURLConnection) url.openConnection(p);
    // Redirects are left to request's loop so the listener, the count and the method change all
    // apply.
    conn.setInstanceFollowRedirects(false);
    if (user != null || proxyUser != null) {
      // One authenticator answers for both the server user and the proxy credentials.
      conn.setAuthenticator(authenticator(proxyUser, proxyPassword));
    }
    return conn;
  }

  /**
   * Answers the server's (401) challenge with the user and password, and the proxy's (407) with
   * proxyUser and proxyPassword: basic, digest or NTLM.
   */
  private Authenticator authenticator(String proxyUser, String proxyPassword) {
    return new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        // A null user gives no credentials, so the challenge goes unanswered; a null password
        // becomes an empty one.
        boolean toProxy = getRequestorType() == RequestorType.PROXY;
        String u = toProxy ? proxyUser : user;
        String pw = toProxy ? proxyPassword : password;
        return u == null ? null : new PasswordAuthentication(u, pw == null ? new char[0] : pw.toCharArray());
      }
    };
  }

  private byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (in == null) {
      return out.toByteArray();
    }
    // The stream is closed even when the limit stops reading early.
    try (InputStream is = in) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = is.read(buf)) > 0) {
        // With a limit of 10000 and 8192-byte reads, the first chunk is written whole and the
        // second only 1808 bytes before the loop stops; a limit of 0 writes nothing.
        long room = transferLimit < 0 ? n : Math.min(n, transferLimit - out.size());
        out.write(buf, 0, (int) room);
        if (room < n) {
          break;
        }
      }
    }
    return out.toByteArray();
  }

  /** The supported charset named in a Content-Type, else "". */
  private static String charsetOf(String contentType) {
    if (contentType != null) {
      for (String part : contentType.split(";")) {
        String p = part.trim();
        if (p.toLowerCase().startsWith("charset=")) {
          // Quotes are removed, so "text/html; charset=\"UTF-8\"" gives UTF-8; an unsupported name
          // is passed over and the search goes on.
          String cs = p.substring(8).replace("\"", "").trim();
          if (Charset.isSupported(cs)) {
            return cs;
          }
        }
      }
    }
    return "";
  }
}
