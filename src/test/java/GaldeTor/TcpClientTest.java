/*
 * Starts one-shot echo servers on loopback ports the system chooses and drives TcpClient against
 * them. Each server runs on a daemon thread, sends a greeting and then echoes until the client
 * closes. Received data either piles up in the client's buffer, drained with readData, or goes to
 * a data listener. Tests poll with await because reception runs alongside them. Further cases
 * cover pausing when the buffer fills, TLS against a self-signed certificate that must be in the
 * client's store, and a host that does not resolve.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.Test;

/** TcpClient against echo servers (plain and TLS) on 127.0.0.1. */
class TcpClientTest {

  /** Serves one connection: sends greeting, then echoes. */
  static ServerSocket serve(ServerSocket server, byte[] greeting) {
    Thread t = new Thread(() -> {
      // Try-with-resources closes the listening socket after the single accept, so each server
      // takes exactly one connection.
      try (ServerSocket s = server; Socket c = s.accept()) {
        c.getOutputStream().write(greeting);
        InputStream in = c.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
          c.getOutputStream().write(buf, 0, n);
        }
      } catch (Exception e) {
        // client gone
      }
    });
    // Daemon, so a thread still blocked in accept or read does not keep the JVM running after the
    // tests.
    t.setDaemon(true);
    t.start();
    return server;
  }

  /**
   * Polls every 10 ms for up to 500 tries, about five seconds, then asserts, so a timeout fails
   * with the condition still false.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  static String read(TcpClient client) {
    byte[] buf = new byte[client.getBufferSize()];
    // readData returns how many bytes it copied, 0 when nothing is buffered, which gives an empty
    // string.
    return new String(buf, 0, client.readData(buf, 0), StandardCharsets.UTF_8);
  }

  @Test
  void sendsAndBuffersPlainData() throws Exception {
    ServerSocket server = serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), "hi ".getBytes());
    TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort());
    // Nothing is buffered before connecting.
    assertEquals("", read(client));
    client.setConnected(true);
    client.sendData("there".getBytes());
    // The greeting "hi " (3 bytes) plus the echoed "there" (5) make 8.
    await(() -> client.getBufferedLength() == 8);
    assertEquals("hi there", read(client));
    client.setConnected(false);
    assertFalse(client.isConnected());
  }

  @Test
  void pausesReceptionWhenTheBufferFills() throws Exception {
    byte[] big = new byte[50000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) i;
    }
    ServerSocket server = serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), big);
    TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort());
    // An 8000-byte buffer against a 50000-byte greeting forces the client to stop accepting data
    // until readData drains it.
    client.setBufferSize(8000);
    client.setConnected(true);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    // Waits for the pause first, so draining also has to resume reception.
    await(() -> !client.isAcceptingData());
    for (int i = 0; i < 500 && got.size() < big.length; i++) {
      Thread.sleep(20);
      // The test tolerates buffered data a little above the set size, up to 8192, but no more.
      assertTrue(client.getBufferedLength() <= 8192);
      // Drains up to 8192 bytes per pass; the loop ends once all 50000 bytes arrived or after 500
      // passes.
      got.write(buf, 0, client.readData(buf, 0));
    }
    assertArrayEquals(big, got.toByteArray());
    client.setConnected(false);
  }

  @Test
  void handsDataToTheListener() throws Exception {
    ServerSocket server = serve(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), new byte[0]);
    TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort());
    CopyOnWriteArrayList<String> got = new CopyOnWriteArrayList<>();
    // With a listener set, received data goes to it and nothing stays buffered, as the zero
    // buffered length below shows.
    client.setDataListener(data -> got.add(new String(data)));
    client.setConnected(true);
    client.sendData("ping".getBytes());
    await(() -> got.contains("ping"));
    assertEquals(0, client.getBufferedLength());
    client.setConnected(false);
  }

  @Test
  void acceptsTlsServerCertificateFromItsStore() throws Exception {
    // Writes a temporary PKCS12 keystore holding a new self-signed certificate and returns its
    // password beside the file.
    ObjectPair<File, char[]> keys = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("tcp-test", "PKCS12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys.getFirst())) {
      store.load(in, keys.getSecond());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, keys.getSecond());
    SSLContext context = SSLContext.getInstance("TLS");
    // The server presents its key only; null trust managers and random source take the defaults.
    context.init(kmf.getKeyManagers(), null, null);
    Path certFile = Files.createTempFile("server", ".der");
    // Writes only the DER-encoded certificate, which the second client loads as its certificate
    // store.
    Files.write(certFile, store.getCertificate(store.aliases().nextElement()).getEncoded());

    ServerSocket refused = serve(context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), new byte[0]);
    TcpClient stranger = new TcpClient("127.0.0.1", refused.getLocalPort());
    // IMPLICIT starts TLS as soon as the connection opens; without a store holding the self-signed
    // certificate the handshake is refused with 270.
    stranger.setStartMode("IMPLICIT");
    assertEquals(270, assertThrows(CalendarException.class, () -> stranger.setConnected(true)).getCode());

    ServerSocket server = serve(context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()), new byte[0]);
    TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort());
    client.setStartMode("IMPLICIT");
    // Same kind of server, but its certificate is now in the client's store, so the handshake
    // succeeds and the echo comes back.
    client.setCertStore(certFile.toString());
    client.setConnected(true);
    client.sendData("secret".getBytes());
    await(() -> client.getBufferedLength() == 6);
    assertEquals("secret", read(client));
    client.setConnected(false);
    Files.delete(certFile);
  }

  @Test
  void unknownHostIsReported() {
    CopyOnWriteArrayList<String> log = new CopyOnWriteArrayList<>();
    // The .invalid domain is reserved never to resolve, so connecting fails with 201 and the
    // exception text names UnknownHostException.
    TcpClient client = new TcpClient("no-such-host.invalid", 7);
    client.setLogger(new ComponentLog() {
      public void log(int level, String prefix, String message) { log.add(message); }
      public void logData(int level, String prefix, byte[] data, int length) { }
      public void logValue(int level, String prefix, String label, String value) { }
    });
    CalendarException e = assertThrows(CalendarException.class, () -> client.setConnected(true));
    assertEquals(201, e.getCode());
    assertTrue(e.getMessage().contains("UnknownHostException"));
    // The status code is also written through the ComponentLog set above.
    assertTrue(log.contains("StatusCode: 201"));
    assertFalse(client.isConnected());
  }
}
