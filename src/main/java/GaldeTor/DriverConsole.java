package GaldeTor;

/**
 * The console of the remoting server: serves the driver to database clients over a wire protocol.
 */
public class DriverConsole {
  public DriverConsole() {
  }

  /**
   * Runs the options that the command line hands on.
   */
  public void run(CommandLineOptions options, String title) throws Exception {
    if (options.has(CommandLineParser.INSTALL_SERVICE) || options.has(CommandLineParser.UNINSTALL_SERVICE)) {
      System.out.println(MessageResources.format(MessageResources.ERROR_UNSUPPORTED));
      return;
    }
    String protocol = options.get(CommandLineParser.PROTOCOL, "MYSQL").toUpperCase();
    if (!protocol.equals("TDS")) {
      System.out.println(MessageResources.format(MessageResources.ERROR_PROTOCOL_UNSUPPORTED, protocol, title));
      return;
    }
    throw MessageResources.createException(MessageFormatter.DEFAULT_CATEGORY, MessageResources.ERROR_DAEMON_START);
  }
}
