/*
 * Runs a local SNPP server script under Perl on a port the system chooses and drives SnppClient
 * against it. The server appends each delivered page to a temporary record file: the pager ID, a
 * tab, and the message lines joined by '|'. The tests compare that file with what they sent. A
 * listener turns events, status messages and logged protocol lines into strings so tests can
 * assert on the conversation.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SnppClient against Net::SNPP::Server (stubs/snpp-server.pl) on 127.0.0.1. */
class SnppClientTest {
  /**
   * One server process serves the whole class; start and stop bracket all tests.
   */
  static Process server;
  static int port;
  static Path record;
  final List<String> events = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    record = Files.createTempFile("snpp", ".txt");
    // Port 0 lets the script pick a free port and print it as its first line; stderr is merged
    // into the same stream.
    server = new ProcessBuilder("perl", "stubs/snpp-server.pl", "0", record.toString())
        .redirectErrorStream(true).start();
    port = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim());
  }

  @AfterAll
  static void stop() throws Exception {
    server.destroy();
    server.waitFor();
    Files.deleteIfExists(record);
  }

  SnppClient client() throws Exception {
    // Empties the record so each test sees only its own pages; events needs no reset because JUnit
    // creates a new instance per test method.
    Files.write(record, new byte[0]);
    SnppClient client = new SnppClient(new StatusListener() {
      public void notifyEvent(String id, int code, String message) { events.add("event " + code); }
      public void notifyCode(int code, String message) { events.add("status " + message); }
      // In the assertions, code 0 accompanies commands sent and code 1 replies received, as in
      // "log 1 221 OK, Goodbye".
      public void notifyWarning(int code, String message) { events.add("log " + code + " " + message); }
      public void onStatus(int code, String status) { }
      public void onProgress(long total, int done) { }
    }, null);
    client.setHost("127.0.0.1");
    client.setPort(port);
    return client;
  }

  @Test
  void sendsPageWithLoginCallerAndDotStuffedData() throws Exception {
    SnppClient client = client();
    client.config("LoginId=ops");
    client.setCallId("5550100");
    client.setPagerId("5550001");
    // The lone "." line must be dot-stuffed on the wire, or the server would end the data there;
    // the record shows all three lines arrived.
    client.setMessage("disk full\r\n.\r\n.hidden line");
    client.sendPage();
    client.disconnect();
    assertEquals(List.of("5550001\tdisk full|.|.hidden line"), Files.readAllLines(record));
    assertTrue(events.contains("log 0 LOGI ops"));
    assertTrue(events.contains("log 0 CALL 5550100"));
    assertTrue(events.contains("log 1 221 OK, Goodbye"));
    assertTrue(events.stream().anyMatch(e -> e.startsWith("status Connected to 127.0.0.1")));
  }

  @Test
  void rawCommandChecksReplyClass() throws Exception {
    SnppClient client = client();
    client.connect();
    client.sendRaw("HELP");
    assertTrue(events.contains("log 1 250 End of Help Information"));
    // A 5xx reply raises CalendarException 321 with the server's reply text in the message.
    CalendarException e = assertThrows(CalendarException.class, () -> client.sendRaw("XWHO"));
    assertEquals(321, e.getCode());
    assertTrue(e.getMessage().contains("500 Command Not Implemented"));
    client.disconnect();
  }

  @Test
  void refusedPageThenResetSendsOnlyToTheNewPager() throws Exception {
    SnppClient client = client();
    client.config("SingleLineMessage=true");
    client.setPagerId("12");
    client.setMessage("x");
    // The server refuses pager ID "12", and the failure carries its reply.
    assertTrue(assertThrows(CalendarException.class, client::sendPage).getMessage().contains("Invalid Pager ID"));
    client.setPagerId("5550002");
    client.setMessage("");
    // An empty message is refused as well.
    assertTrue(assertThrows(CalendarException.class, client::sendPage).getMessage().contains("Invalid Message"));
    // After reset the earlier pager IDs are not sent again: the record holds only the one new
    // page.
    client.reset();
    client.setPagerId("5550003");
    client.setMessage("back up");
    client.sendPage();
    client.disconnect();
    assertEquals(List.of("5550003\tback up"), Files.readAllLines(record));
  }

  @Test
  void refusedConnectionReachesTheListener() throws Exception {
    SnppClient client = client();
    // Nothing listens on loopback port 1, so connect fails with 201, the listener receives event
    // 322, and the client stays disconnected.
    client.setPort(1);
    assertEquals(201, assertThrows(CalendarException.class, client::connect).getCode());
    assertTrue(events.contains("event 322"));
    assertFalse(client.isConnected());
  }
}
