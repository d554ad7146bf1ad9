/*
 * Drives the driver's command-line entry point in-process by swapping System.in and System.out
 * around each call. It checks the version and build output, a node id that stays the same between
 * runs, and the help and unknown-option text. It also checks the licence dialogue, which must
 * refuse product keys and must fail a trial download without reaching any outside host.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GaldeTor.LicenseManager;
import GaldeTor.MessageResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MongoDBDriverMainTest {

  /** Runs the command line with the given standard input and returns what it printed. */
  static String run(String input, String... args) {
    // The real streams are kept so the finally block can put them back even when main throws;
    // otherwise later tests and the JUnit runner would write into a discarded buffer.
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      // Autoflush makes each println land in the buffer at once, so nothing printed is lost if
      // main returns without flushing.
      System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
      System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
      MongoDBDriverMain.main(args);
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  /** Sets the system property key back to value (null: removes it). */
  static void restore(String key, String value) {
    // A null from setProperty means the key was unset before, and it must be cleared because
    // System.setProperty rejects a null value.
    if (value == null) {
      System.clearProperty(key);
    } else {
      System.setProperty(key, value);
    }
  }

  @Test
  void versionAndBuild() {
    assertTrue(run("", "-version").contains("MongoDB 2017 (Build: 17.0.6432.0)"));
    assertEquals("6432", run("", "-build").trim());
  }

  @Test
  void nodeIdIsTheSameOnEachRun() throws Exception {
    String first = run("", "-nodeid");
    String host = InetAddress.getLocalHost().getHostName();
    // The id must be six characters from A-Z and 2-9, leaving out I, O, 0 and 1, after a tab and
    // the host name; the name is quoted so that dots in it match literally.
    assertTrue(first.trim().matches("Hostname: " + Pattern.quote(host) + "\tNodeId: [A-HJ-NP-Z2-9]{6}"), first);
    // A second run must print the identical line, so the id cannot be drawn at random.
    assertEquals(first, run("", "-nodeid"));
  }

  @Test
  void helpListsEveryOptionWithItsText() {
    String help = run("", "-help");
    for (String text : new String[] { MessageResources.HELP_PORT, MessageResources.HELP_PROTOCOL, MessageResources.HELP_TEST_DATABASE,
        MessageResources.HELP_NODE_ID, MessageResources.HELP_LICENSE, MessageResources.HELP_UNINSTALL_SERVICE }) {
      assertTrue(help.contains(MessageResources.format(text)), text);
    }
    assertTrue(help.contains("-protocol <MYSQL|TDS>"));
    String unknown = run("", "-nosuchoption");
    // An unknown flag and a flag without its value share one error message, which is followed by
    // the help text.
    assertTrue(unknown.contains("Error: unknown option or missing value: -nosuchoption"));
    assertTrue(unknown.contains(MessageResources.HELP_HELP));
    assertTrue(run("", "-port").contains("missing value: -port"));
  }

  @Test
  void licenseRefusesAProductKey() {
    // The input lines answer name, email and key in turn; the final empty line answers the closing
    // key press.
    String out = run("Jane\njane@example.com\nABCD-EFGH-IJKL\n\n", "-license");
    // The error carries this machine's node id as LicenseManager reports it.
    assertTrue(out.contains("Product Key: Error validating user input: Invalid product key [code: C nodeid: "
        + LicenseManager.LIC_GETNODEID() + "]."), out);
    assertTrue(out.trim().endsWith("Press any key to exit..."));
    assertFalse(out.contains("Downloading"));
    // an empty key takes the same path
    assertTrue(run("Jane\njane@example.com\n\n\n", "-license").contains("Error validating user input: Invalid product key [code: D"));
  }

  @Test
  void trialLicenseCannotBeDownloadedHere() throws Exception {
    int closed;
    // Binding port 0 and then closing the socket yields a local port that was just free and now
    // has no listener, so a connection to it is refused.
    try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      closed = s.getLocalPort();
    }
    // the download goes to a proxy on a closed local port: refused here, no outside lookup
    String host = System.setProperty("http.proxyHost", "127.0.0.1");
    // setProperty returns the previous values, which restore puts back in finally because proxy
    // settings apply to the whole JVM.
    String port = System.setProperty("http.proxyPort", String.valueOf(closed));
    String out;
    try {
      out = run("Jane\njane@example.com\nTRIAL\n\n", "-license");
    } finally {
      restore("http.proxyHost", host);
      restore("http.proxyPort", port);
    }
    assertTrue(out.contains("Downloading license data..."), out);
    assertTrue(out.contains("Error downloading license: Connection refused"), out);
    assertTrue(out.contains("Please try to activate manually by going to:"));
    // The manual-activation link carries the name and the URL-encoded email, with '@' written as
    // %40.
    assertTrue(out.contains("&name=Jane&email=jane%40example.com&a=itrial"));
    assertFalse(out.contains("License installation succeeded."));
  }
}
