/*
 * Command-line front end for the remoting server. run either refuses service options, tests one
 * connection, or starts a TDS listener and prints its port, keeping the listener so that stop can
 * close it.
 */
package GaldeTor;

/**
 * The console of the remoting server: serves the driver to database clients over a wire protocol.
 */
public class DriverConsole {
  private TdsListener listener;

  public DriverConsole() {
  }

  /**
   * Runs the options that the command line hands on.
   */
  public void run(CommandLineOptions options, String title) throws Exception {
    // Installing or removing a service only prints an unsupported message; nothing else runs.
    if (options.has(CommandLineParser.INSTALL_SERVICE) || options.has(CommandLineParser.UNINSTALL_SERVICE)) {
      System.out.println(MessageResources.format(MessageResources.ERROR_UNSUPPORTED));
      return;
    }
    // For a test, a new listener is built only to connect once, and this code never calls start on
    // it.
    if (options.has(CommandLineParser.TEST)) {
      testConnection(new TdsListener(options, title), options.get(CommandLineParser.TEST));
      return;
    }
    // With no protocol option the default is MYSQL, which is refused below, so only an explicit
    // TDS starts the server; case is ignored.
    String protocol = options.get(CommandLineParser.PROTOCOL, "MYSQL").toUpperCase();
    if (!protocol.equals("TDS")) {
      System.out.println(MessageResources.format(MessageResources.ERROR_PROTOCOL_UNSUPPORTED, protocol, title));
      return;
    }
    listener = new TdsListener(options, title);
    System.out.println(MessageResources.format(MessageResources.MSG_SERVER_STARTING, title));
    listener.start();
    System.out.println(MessageResources.format(MessageResources.MSG_SERVER_RUNNING_ON_PORT, title, String.valueOf(listener.getLocalPort())));
    System.out.println(MessageResources.format(MessageResources.MSG_LOCAL_PORT, String.valueOf(listener.getLocalPort())));
  }

  /**
   * Connects through the driver to the database (the default one when null) and prints the outcome.
   */
  private static void testConnection(TdsListener listener, String database) {
    try {
      // With no database named, the first key of listener.databases is used; if findDatabase
      // returns null, the missing-database error is raised.
      String name = database == null ? listener.databases.keySet().iterator().next() : listener.findDatabase(database);
      if (name == null) {
        throw new DriverSQLException(MessageResources.format(MessageResources.ERROR_DATABASE_MISSING, database));
      }
      BaseConnection conn = listener.connect(name);
      try {
        conn.session.testConnection();
      } finally {
        // The connection is closed even when the test throws.
        conn.close();
      }
      System.out.println(MessageResources.format(MessageResources.MSG_CONNECTION_TEST_OK));
    } catch (Exception ex) {
      // Any failure is printed, not rethrown, so the command still returns normally.
      System.out.println(MessageResources.format(MessageResources.ERROR_GENERIC, ExceptionText.getText(ex)));
    }
  }

  /**
   * Stops the remoting server that run started.
   */
  public void stop() throws java.io.IOException {
    // Does nothing when run did not start a listener, as on the test or refusal paths.
    if (listener != null) {
      listener.close();
    }
  }
}
