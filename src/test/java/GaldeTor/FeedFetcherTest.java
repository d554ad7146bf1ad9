/*
 * Runs RemoteFeedFetcher against a loopback JDK HttpServer that serves a redirect, an RSS feed and
 * a body echo, plus a second loopback server that acts as a forward proxy and demands Basic
 * credentials. Each test builds a FeedRequest, may register a RemoteFeedConfig under the
 * normalized target URL, and executes the fetcher. The handlers write what they received into the
 * shared seen map, and the test then reads that map. seen is overwritten rather than cleared, so
 * every assertion reads the value left by the latest request. The last test parses RssItemWriter
 * output back with DOM to check the items it writes.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** RemoteFeedFetcher against a JDK HttpServer (and another one as the HTTP proxy); RssItemWriter. */
class FeedFetcherTest {
  /**
   * The title holds a non-ASCII character and the feed is served as UTF-8, so an exact match
   * proves the fetcher decoded the body with the declared charset.
   */
  static final String RSS = "<rss version=\"2.0\"><channel><title>Caf\u00e9</title></channel></rss>";
  static HttpServer server;
  static HttpServer proxy;
  static String base;
  /**
   * Handlers run on the servers' threads while assertions run on the test thread, which is why the
   * map is a concurrent one.
   */
  static final Map<String, String> seen = new ConcurrentHashMap<>();

  @BeforeAll
  static void start() throws IOException {
    // Port 0 lets the system pick a free port; the real port is read back into base once the
    // server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/old", ex -> {
      // The Location is relative, so the fetcher has to resolve it against the request URL to
      // reach /feed.
      ex.getResponseHeaders().add("Location", "/feed");
      reply(ex, 302, null, new byte[0]);
    });
    server.createContext("/feed", ex -> {
      // String.valueOf turns an absent header into the text "null", and that text is what the
      // tests compare against.
      seen.put("auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
      seen.put("proxyauth", String.valueOf(ex.getRequestHeaders().getFirst("Proxy-Authorization")));
      seen.put("trace", String.valueOf(ex.getRequestHeaders().getFirst("X-Trace")));
      seen.put("agent", String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
      reply(ex, 200, "application/rss+xml; charset=utf-8", RSS.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/echo", ex -> {
      seen.put("method", ex.getRequestMethod());
      seen.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
      // Sends the request body back unchanged, under a content type that carries no charset.
      reply(ex, 200, "application/octet-stream", ex.getRequestBody().readAllBytes());
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    // The proxy asks for basic credentials, then forwards the absolute URI it is given.
    proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", ex -> {
      String expected = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes());
      // Without exactly this header the proxy answers 407 with a challenge, so a fetch succeeds
      // only if the client retries with the credentials.
      if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
        ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        reply(ex, 407, null, new byte[0]);
        return;
      }
      seen.put("proxied", ex.getRequestURI().toString());
      // NO_PROXY keeps the forwarded call direct, so it does not pass through any system proxy
      // settings.
      HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString()).openConnection(Proxy.NO_PROXY);
      try (InputStream in = c.getInputStream()) {
        reply(ex, c.getResponseCode(), c.getContentType(), in.readAllBytes());
      }
    });
    proxy.start();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
    proxy.stop(0);
  }

  static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    if (type != null) {
      ex.getResponseHeaders().add("Content-Type", type);
    }
    // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
    // length; empty replies therefore use -1.
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  /**
   * Shared driver for the fetch tests. The config is stored under the normalized URL of the
   * requested path, and the redirect test shows it still applies after /old redirects to /feed.
   */
  static FeedRequest fetch(String path, RemoteFeedConfig config) {
    FeedRequest rq = new FeedRequest();
    if (config != null) {
      rq.remoteConfigs.put(FeedUtils.normalizeUrl(base + path), config);
    }
    // The space and the ampersand exercise encoding: form encoding turns "a b&c" into "a+b%26c",
    // as postsParametersFormEncoded asserts.
    rq.getRequestInfo().parameters.put("q", "a b&c");
    rq.getRequestInfo().parameters.put("n", "1");
    new RemoteFeedFetcher(base + path).execute(rq, true);
    return rq;
  }

  @Test
  void getsFeedWithConfigFollowingRedirect() {
    RemoteFeedConfig config = new RemoteFeedConfig();
    config.authToken = "Bearer t1";
    config.headers = "X-Trace: 7";
    FeedRequest rq = fetch("/old", config);
    assertEquals(RSS, rq.getResult().getText());
    assertEquals("Bearer t1", seen.get("auth"));
    // No proxy is configured here, so no proxy credential may reach the origin server.
    assertEquals("null", seen.get("proxyauth"));
    assertEquals("7", seen.get("trace"));
    // Only the prefix of the agent string is checked, so any suffix the fetcher appends is
    // allowed.
    assertTrue(seen.get("agent").startsWith("FeedHub"));
  }

  @Test
  void postsParametersFormEncoded() {
    RemoteFeedConfig config = new RemoteFeedConfig();
    // The method is given in lower case, yet the server must still see POST.
    config.httpMethod = "post";
    FeedRequest rq = fetch("/echo", config);
    assertEquals("POST", seen.get("method"));
    assertEquals("application/x-www-form-urlencoded", seen.get("type"));
    // No charset in the reply: the body is kept as bytes.
    assertNull(rq.getResult().getText());
    assertEquals("q=a+b%26c&n=1", new String(rq.getResult().getData(), StandardCharsets.UTF_8));
  }

  @Test
  void getsFeedThroughPerUrlProxy() {
    RemoteFeedConfig config = new RemoteFeedConfig();
    config.proxyServer = "127.0.0.1";
    config.proxyPort = proxy.getAddress().getPort();
    // With these settings the fetcher has to answer the proxy's challenge with pu and pp, the pair
    // that the proxy handler expects.
    config.proxyAuthScheme = 0;
    config.proxyUser = "pu";
    config.proxyPassword = "pp";
    FeedRequest rq = fetch("/feed", config);
    assertEquals(RSS, rq.getResult().getText());
    // The proxy recorded the full absolute URL, which shows the request went through it rather
    // than straight to the server.
    assertEquals(base + "/feed", seen.get("proxied"));
  }

  @Test
  void errorStatusBecomesDecodeException() {
    // No context is registered for /missing, so HttpServer answers 404; no config is registered
    // for this fetch.
    DecodeException e = assertThrows(DecodeException.class, () -> fetch("/missing", null));
    assertEquals("rsb:remote_feed_call", e.getCode());
    assertTrue(e.getMessage().contains("404"), e.getMessage());
  }

  @Test
  void writesRowsAsRssItems() throws Exception {
    Item a = new Item();
    // The ampersand and the markup must be escaped on write, because the DOM parse returns them as
    // literal text.
    a.setAttribute("rss:title", "Fish & Chips");
    a.setAttribute("rss:description", "<b>hot</b>");
    a.addNamespace("dc", "http://purl.org/dc/elements/1.1/");
    Item b = new Item();
    // Item b has only atom: attributes, and these fill the RSS title and description.
    b.setAttribute("atom:title", "Second");
    b.setAttribute("atom:content", "from atom");
    Item c = new Item();
    // Item c has no title, so it is written as "Untitled Item", and its description lists its
    // attributes as "name: value" lines.
    c.setAttribute("rss:link", "http://example.org/c");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new RssItemWriter().write(out, Arrays.asList(a, b, c));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("rss", doc.getDocumentElement().getTagName());
    assertEquals(3, doc.getElementsByTagName("item").getLength());
    assertEquals("Fish & Chips", doc.getElementsByTagName("title").item(0).getTextContent());
    assertEquals("<b>hot</b>", doc.getElementsByTagName("description").item(0).getTextContent());
    assertEquals("Second", doc.getElementsByTagName("title").item(1).getTextContent());
    assertEquals("from atom", doc.getElementsByTagName("description").item(1).getTextContent());
    assertEquals("Untitled Item", doc.getElementsByTagName("title").item(2).getTextContent());
    assertEquals("rss:link: http://example.org/c\n", doc.getElementsByTagName("description").item(2).getTextContent());
  }
}
