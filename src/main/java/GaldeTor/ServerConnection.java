/*
 * Everything depends on open() running first. It connects, starts the reader thread, and only then
 * issues handshake and login commands through command(), whose replies arrive through that reader.
 * After that, callers exchange messages with nextRequestId(), getDispatcher() and send(). The
 * volatile closed flag is shared by callers and the reader; whichever side ends the socket, the
 * reader records why and fails every stream still registered.
 */
package GaldeTor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One socket to a MongoDB server. A reader thread hands every byte it receives to the
 * ResponseDispatcher, which routes the replies to the streams registered by request id. open()
 * connects (over TLS with UseSSL), runs the isMaster/buildinfo handshake, which sets
 * settings.serverVersion, and logs in by AuthMechanism.
 */
public class ServerConnection {
  private final ConnectionSettings settings;
  private final String id;
  private final Dispatcher dispatcher = new Dispatcher();
  /**
   * Counts up from 0, so the first request id is 1; it wraps to negative after Integer.MAX_VALUE.
   */
  private final AtomicInteger requestIds = new AtomicInteger();
  private Socket socket;
  private OutputStream out;
  /**
   * Starts true so that send() refuses before open(). It is volatile because the reader thread
   * sets it while callers read it.
   */
  private volatile boolean closed = true;
  private String database;

  public ServerConnection(ConnectionSettings settings, String id) {
    this.settings = settings;
    this.id = id;
    this.database = settings.schema;
  }

  public void open() throws Exception {
    String host = ExceptionFormatter.isBlank(settings.host) ? "localhost" : settings.host.trim();
    int port = ExceptionFormatter.toInt(settings.port, 27017);
    socket = new Socket();
    try {
      // The connect timeout is settings.timeout in seconds, turned into milliseconds; a failed
      // connect closes the bare socket before throwing.
      socket.connect(new InetSocketAddress(host, port), settings.timeout * 1000);
    } catch (IOException ex) {
      socket.close();
      throw new OpException("ServerConnection", "Could not connect to " + host + ":" + port + ": " + ex.getMessage());
    }
    if (settings.useSsl) {
      // From here on, socket is the TLS socket. It is created with autoClose, so closing it also
      // closes the plain one.
      socket = secure(socket, host, port);
    }
    // out and closed must be ready before the reader starts. The reader must also run before the
    // commands below, because command() gets its replies through the dispatcher that the reader
    // feeds.
    out = socket.getOutputStream();
    closed = false;
    final InputStream in = socket.getInputStream();
    Thread reader = new Thread(() -> readLoop(in), "MongoDB reader " + id);
    // A daemon thread, so an open connection does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    log("Connected to " + host + ":" + port + ".", 2);

    String mechanism = ExceptionFormatter.defaultIfNull(settings.authScheme, "NONE").trim().toUpperCase();
    try {
      // command() puts ok and errmsg first, so index 2 holds the first requested field:
      // maxWireVersion here, and version in build.
      String[] hello = command(SystemConstants.ADMIN_DATABASE, document("isMaster", 16, "1"), "maxWireVersion");
      String[] build = command(SystemConstants.ADMIN_DATABASE, document("buildinfo", 16, "1"), "version");
      settings.serverVersion = new ServerVersion(build[2], ExceptionFormatter.toInt(hello[2], 0));
      log("Server version " + build[2] + ", wire version " + settings.serverVersion.level + ".", 2);
      // Login runs only with a non-blank User and a mechanism other than NONE; the mechanism is
      // NONE when AuthMechanism is unset.
      if (!ExceptionFormatter.isBlank(settings.user) && !mechanism.equals("NONE")) {
        authenticate(mechanism);
      }
    } catch (Exception ex) {
      // Any handshake or login failure closes the socket before rethrowing, which also ends the
      // reader and fails the pending streams.
      close();
      throw ex;
    }
  }

  /**
   * Wraps the socket in TLS. SSLServerCert "*" accepts any server certificate; a certificate (PEM
   * text or the name of a file holding it) is the only one accepted; else the JDK's trusted CAs.
   */
  private Socket secure(Socket plain, String host, int port) throws Exception {
    TrustManager[] trust = null;
    String cert = settings.sslServerCert == null ? "" : settings.sslServerCert.trim();
    if (cert.equals("*")) {
      trust = new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      } };
    } else if (cert.length() > 0) {
      // Text starting with "-----" is read as a PEM certificate; any other text is taken as a file
      // path.
      byte[] data = cert.startsWith("-----") ? cert.getBytes(StandardCharsets.US_ASCII) : Files.readAllBytes(Paths.get(cert));
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      // load(null, null) creates an empty store that holds just that one certificate.
      store.load(null, null);
      store.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)));
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(store);
      trust = factory.getTrustManagers();
    }
    SSLContext context = SSLContext.getInstance("TLS");
    // A null trust array makes the JDK use its default trust managers.
    context.init(null, trust, null);
    SSLSocket secured = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
    try {
      // The handshake is forced now, so TLS errors surface here instead of on the first command.
      secured.startHandshake();
    } catch (IOException ex) {
      secured.close();
      throw new OpException("ServerConnection", "The TLS handshake with " + host + ":" + port + " failed: " + ex.getMessage());
    }
    return secured;
  }

  /**
   * Logs in as User with Password: SCRAM-SHA-1 or MONGODB-CR on AuthDatabase (else the Database,
   * else admin), PLAIN on $external.
   */
  private void authenticate(String mechanism) throws Exception {
    String user = settings.user.trim();
    String password = ExceptionFormatter.defaultIfNull(settings.password, "");
    // authDatabase is trimmed, but a non-null schema is used as it is, even when blank.
    String db = !ExceptionFormatter.isBlank(settings.authDatabase) ? settings.authDatabase.trim()
        : settings.schema != null ? settings.schema : SystemConstants.ADMIN_DATABASE;
    // This MD5 text of user:mongo:password is computed for every mechanism; MONGODB-CR and
    // SCRAM-SHA-1 both use it as the secret in place of the raw password.
    String digest = hex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
    if (mechanism.equals("PLAIN")) {
      // The PLAIN payload is an empty authorization id, then the user, then the password, each
      // preceded by a NUL.
      command("$external", document("saslStart", 16, "1", "mechanism", 2, "PLAIN", "payload", 5, "\0" + user + "\0" + password,
          "autoAuthorize", 16, "1"), "done");
    } else if (mechanism.equals("MONGODB-CR")) {
      String nonce = command(db, document("getnonce", 16, "1"), "nonce")[2];
      // The key is MD5 over nonce, user and digest, in that order.
      String key = hex(MessageDigest.getInstance("MD5").digest((nonce + user + digest).getBytes(StandardCharsets.UTF_8)));
      command(db, document("authenticate", 16, "1", "user", 2, user, "nonce", 2, nonce, "key", 2, key), "ok");
    } else if (mechanism.equals("SCRAM-SHA-1")) {
      byte[] random = new byte[24];
      new SecureRandom().nextBytes(random);
      String nonce = Base64.getEncoder().encodeToString(random);
      // = is escaped before , so that the =2C replacing a comma is not escaped again: "a,b"
      // becomes a=2Cb, not a=3D2Cb.
      String first = "n=" + user.replace("=", "=3D").replace(",", "=2C") + ",r=" + nonce;
      String[] reply = command(db, document("saslStart", 16, "1", "mechanism", 2, "SCRAM-SHA-1", "payload", 5, "n,," + first,
          "autoAuthorize", 16, "1"), "conversationId, payload, done");
      // reply holds ok, errmsg, conversationId, payload and done, so index 3 is the server-first
      // message and index 2 is the conversation id.
      String serverFirst = reply[3];
      String combined = scramField(serverFirst, "r");
      // The combined nonce must start with the client's own nonce, so a reply that drops it is
      // refused.
      if (!combined.startsWith(nonce)) {
        throw new OpException("ServerConnection", "The server's SCRAM nonce does not extend the client's.");
      }
      SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      // The salt comes Base64-decoded from s and the iteration count from i. 160 bits gives a
      // 20-byte key, the length of an HMAC-SHA1 output, so the XOR loop below walks arrays of
      // equal length.
      byte[] salted = pbkdf2.generateSecret(new PBEKeySpec(digest.toCharArray(), Base64.getDecoder().decode(scramField(serverFirst, "s")),
          Integer.parseInt(scramField(serverFirst, "i")), 160)).getEncoded();
      // The client-final message without its proof; it is the last part of the text that both the
      // proof and the server signature are computed over.
      String finalBare = "c=biws,r=" + combined;
      String authMessage = first + "," + serverFirst + "," + finalBare;
      byte[] clientKey = hmac(salted, "Client Key");
      // The proof is the client key XOR the HMAC of the auth message, keyed by SHA-1 of the client
      // key.
      byte[] proof = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
      for (int i = 0; i < proof.length; i++) {
        proof[i] ^= clientKey[i];
      }
      String signature = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage));
      reply = command(db, document("saslContinue", 16, "1", "conversationId", 16, reply[2], "payload", 5,
          finalBare + ",p=" + Base64.getEncoder().encodeToString(proof)), "conversationId, payload, done");
      // The server's payload must equal v= plus the expected server signature; otherwise login
      // fails even though ok was 1.
      if (!signature.equals(reply[3])) {
        throw new OpException("ServerConnection", "The server's SCRAM signature is wrong.");
      }
      // Empty saslContinue steps go on until done reads "true".
      while (!"true".equals(reply[4])) {
        reply = command(db, document("saslContinue", 16, "1", "conversationId", 16, reply[2], "payload", 5, ""),
            "conversationId, payload, done");
      }
    } else {
      throw new OpException("ServerConnection", "The AuthMechanism " + mechanism + " is not supported.");
    }
    log("Authenticated as " + user + " with " + mechanism + ".", 2);
  }

  private static String scramField(String message, String name) {
    // Returns the value of the first comma-separated part that starts with name=: for
    // "r=xy,s=ab,i=4096" and name i it gives 4096. A missing field throws.
    for (String part : message.split(",")) {
      if (part.startsWith(name + "=")) {
        return part.substring(name.length() + 1);
      }
    }
    throw new OpException("ServerConnection", "The SCRAM message has no " + name + ": " + message);
  }

  private static byte[] hmac(byte[] key, String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, "HmacSHA1"));
    return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] data) {
    return new String(ExceptionFormatter.unpack(data, 0, data.length, false), StandardCharsets.US_ASCII);
  }

  /** A command document of (name, BSON type, value as text) triples. */
  private static byte[] document(Object... fields) {
    // Arguments come in (name, type, value) triples, so their count must be a multiple of three;
    // each value goes to the writer as text.
    BsonWriter writer = new BsonWriter(null);
    writer.startDocument();
    for (int i = 0; i < fields.length; i += 3) {
      writer.startElement((String) fields[i], (Integer) fields[i + 1]);
      writer.setValue((String) fields[i + 2]);
      writer.endElement();
    }
    writer.endDocument();
    return writer.toByteArray();
  }

  /**
   * Runs a command and returns ok, errmsg and then the named fields of its reply; throws with the
   * server's message unless ok is 1.
   */
  private String[] command(String db, byte[] command, String fields) throws Exception {
    CommandRequest request = new CommandRequest(db, SystemConstants.COMMAND_COLLECTION, settings.slaveOk);
    request.limit = -1;
    request.timeout = settings.timeout;
    request.query = command;
    // The requested names follow ok and errmsg, so values[i + 2] is the i-th requested field. With
    // no reply row, every value stays null.
    FieldRef ref = FieldRef.parse("ok, errmsg, " + fields, "ok, errmsg, " + fields);
    CursorResultSet cursor = new CursorResultSet(this, request, new FieldSelector(settings, ref));
    String[] values = new String[ref.size()];
    if (cursor.next()) {
      for (int i = 0; i < values.length; i++) {
        values[i] = (String) cursor.getColumn(i);
      }
    }
    cursor.close();
    // Any ok other than 1 fails, with the server's errmsg when there is one.
    if (ExceptionFormatter.toInt(values[0], 0) != 1) {
      throw new OpException("ServerConnection", "The server refused the command: " + ExceptionFormatter.defaultIfNull(values[1], "no message") + ".");
    }
    return values;
  }

  private void readLoop(InputStream in) {
    byte[] buffer = new byte[16384];
    String reason = "The server closed the connection.";
    try {
      int n;
      // Each read is copied to its own array because buffer is reused on the next read. The loop
      // ends when read returns -1 at end of stream.
      while ((n = in.read(buffer)) > 0) {
        dispatcher.handleData(Arrays.copyOf(buffer, n));
      }
    } catch (Exception ex) {
      // An exception after close() was caused by that close, so it is reported as a plain close
      // rather than as a failure.
      reason = closed ? "The connection was closed." : "The connection to the server failed: " + ExceptionFormatter.messageOf(ex);
    }
    closed = true;
    dispatcher.failAll(reason);
  }

  public void close() {
    // The flag is set before the socket closes, so if the reader then fails it reports a plain
    // close. Calling close more than once is harmless here.
    closed = true;
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ex) {
    }
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Synchronized so that messages from concurrent callers are written whole and never interleave.
   * A write error closes the connection, so later sends fail at once.
   */
  public synchronized void send(byte[] data) throws DecodeException {
    if (closed) {
      throw new DecodeException("ServerConnection", "The connection to the server is closed.");
    }
    try {
      out.write(data);
      out.flush();
    } catch (IOException ex) {
      close();
      throw new DecodeException("ServerConnection", "Sending to the server failed: " + ex.getMessage());
    }
  }

  /** The next request id: one more than the last one of this connection. */
  public int nextRequestId() {
    return requestIds.incrementAndGet();
  }

  public ResponseDispatcher getDispatcher() {
    return dispatcher;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getDatabase() {
    return database;
  }

  /** Writes the message to the Logfile when its level is at most Verbosity. */
  public void log(String message, int level) {
    // With Verbosity 1, level 2 messages such as the connect and login lines are not written.
    if (level <= settings.verbosity) {
      DriverLog.forFile(settings.logfile).log(level, message);
    }
  }

  public void addWarning(String message, int level) {
    log("Warning: " + message, level);
  }

  public void reportError(String message, int level) {
    log("Error: " + message, level);
  }

  /**
   * The dispatcher that also keeps the registered streams, so a lost connection ends their reads
   * with an error instead of a timeout. Registering and routing take turns, as the requesters and
   * the reader thread share it.
   */
  private static final class Dispatcher extends ResponseDispatcher {
    /**
     * Kept in step with the base registrations, so that failAll can reach every stream still
     * waiting.
     */
    private final HashMap<Integer, ResponseStream> streams = new HashMap<Integer, ResponseStream>();

    @Override
    public synchronized void registerHandler(int requestId, ResponseStream stream) {
      streams.put(requestId, stream);
      super.registerHandler(requestId, stream);
    }

    @Override
    public synchronized void removeHandler(int requestId) {
      streams.remove(requestId);
      super.removeHandler(requestId);
    }

    @Override
    public synchronized boolean handleData(byte[] data) throws Exception {
      // Overridden only to route under the same lock that registering and removing use.
      return super.handleData(data);
    }

    synchronized void failAll(String reason) {
      // Streams stay in the map after failing; only removeHandler takes them out.
      for (ResponseStream stream : streams.values()) {
        stream.fail(reason);
      }
    }
  }
}
