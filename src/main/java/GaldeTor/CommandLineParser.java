/*
 * Turns the driver's argument list into a CommandLineOptions and decides what runs. parse matches
 * each argument against the OPTIONS table through find and takes the following argument as its
 * value when the table names one. run then either prints the usage built from the same table or
 * passes the options to the DriverConsole. Call parse first and give its result to run.
 */
package GaldeTor;

/**
 * Reads the driver's command line and runs what it asks for: the usage, or the remoting server console.
 */
public class CommandLineParser {
  public static final String HELP = "help";
  public static final String DATABASE = "database";
  public static final String USER = "user";
  public static final String PASSWORD = "password";
  public static final String CONNECTION = "connection";
  public static final String PORT = "port";
  public static final String MAX_CONNECTIONS = "maxconnections";
  public static final String SESSION_TIMEOUT = "sessiontimeout";
  public static final String INACTIVITY_TIMEOUT = "inactivitytimeout";
  public static final String CONFIG = "config";
  public static final String PROTOCOL = "protocol";
  public static final String LOG_FILE = "logfile";
  public static final String VERBOSITY = "verbosity";
  public static final String TEST = "test";
  public static final String NODE_ID = "nodeid";
  public static final String BUILD = "build";
  public static final String VERSION = "version";
  public static final String LICENSE = "license";
  public static final String INSTALL_SERVICE = "installservice";
  public static final String UNINSTALL_SERVICE = "uninstallservice";

  /**
   * Each option: its name, the name of its value (null when it takes none; in brackets when the value
   * may be left out) and its help text.
   */
  static final String[][] OPTIONS = {
    { HELP, null, MessageResources.HELP_HELP },
    { DATABASE, "database", MessageResources.HELP_DATABASE },
    { USER, "user", MessageResources.HELP_USER },
    { PASSWORD, "password", MessageResources.HELP_PASSWORD },
    { CONNECTION, "connection string", MessageResources.HELP_CONNECTION_STRING },
    { PORT, "port", MessageResources.HELP_PORT },
    { MAX_CONNECTIONS, "count", MessageResources.HELP_MAX_CONNECTIONS },
    { SESSION_TIMEOUT, "seconds", MessageResources.HELP_SESSION_TIMEOUT },
    { INACTIVITY_TIMEOUT, "seconds", MessageResources.HELP_INACTIVITY_TIMEOUT },
    { CONFIG, "file", MessageResources.HELP_CONFIG_FILE },
    { PROTOCOL, "MYSQL|TDS", MessageResources.HELP_PROTOCOL },
    { LOG_FILE, "file", MessageResources.HELP_LOG_FILE },
    { VERBOSITY, "1|2", MessageResources.HELP_VERBOSITY },
    { TEST, "[database]", MessageResources.HELP_TEST_DATABASE },
    { NODE_ID, null, MessageResources.HELP_NODE_ID },
    { BUILD, null, MessageResources.HELP_BUILD_NUMBER },
    { VERSION, null, MessageResources.HELP_VERSION },
    { LICENSE, null, MessageResources.HELP_LICENSE },
    { INSTALL_SERVICE, null, MessageResources.HELP_INSTALL_SERVICE },
    { UNINSTALL_SERVICE, null, MessageResources.HELP_UNINSTALL_SERVICE },
  };

  /**
   * Reads options given as -name or /name, followed by their value where they take one.
   */
  public static CommandLineOptions parse(String[] args) {
    CommandLineOptions options = new CommandLineOptions();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      String[] option = null;
      if (arg.length() > 1 && (arg.charAt(0) == '-' || arg.charAt(0) == '/')) {
        // A second dash is skipped as well, so --port, -port and /PORT all look up "port". A lone
        // "-" or "/" is too short to be an option and is kept as unknown.
        option = find(arg.substring(arg.charAt(1) == '-' ? 2 : 1).toLowerCase());
      }
      if (option == null) {
        // A plain word that is not the value of an option also ends up here. For example, "java
        // -jar x.jar mydb" prints the usage with "mydb" as the unknown argument.
        options.setUnknown(arg);
        continue;
      }
      String value = null;
      if (option[1] != null) {
        // Only an optional value looks at the next argument's dash: "-test -port 1" stores test
        // with no value. A required value takes the next argument as it is, so "-user -port"
        // stores "-port" as the user.
        boolean optional = option[1].startsWith("[");
        if (i + 1 < args.length && !(optional && args[i + 1].startsWith("-"))) {
          value = args[++i];
        } else if (!optional) {
          options.setUnknown(arg);
          continue;
        }
      }
      // Repeating an option replaces its earlier value, and the option keeps the position it was
      // first given in.
      options.put(option[0], value);
    }
    return options;
  }

  /**
   * Names must match exactly after lower-casing. There are no abbreviations, so "-pass" is
   * unknown.
   */
  private static String[] find(String name) {
    for (String[] option : OPTIONS) {
      if (option[0].equals(name)) {
        return option;
      }
    }
    return null;
  }

  /**
   * Prints the usage when it is asked for, or when an option is unknown or lacks its value; otherwise
   * hands the options to the console.
   */
  public static void run(DriverConsole console, CommandLineOptions options, String title) throws Exception {
    // With no arguments, or only unknown ones, no option is stored, so the usage is printed
    // instead of starting the console.
    if (options.getUnknown() != null || options.isEmpty() || options.has(HELP)) {
      if (options.getUnknown() != null) {
        System.out.println(MessageResources.format(MessageResources.ERROR_GENERIC, "unknown option or missing value: " + options.getUnknown()));
      }
      printUsage(title);
      return;
    }
    console.run(options, title);
  }

  static void printUsage(String title) {
    System.out.println(title);
    System.out.println();
    System.out.println("Usage: java -jar cdata.jdbc.mongodb.jar [options]");
    System.out.println();
    for (String[] option : OPTIONS) {
      // Builds, for example, "-help", "-user <user>" and "-test [database]". Bracketed value names
      // are shown as they are, and the others are put in angle brackets.
      String name = "-" + option[0] + (option[1] == null ? "" : " " + (option[1].startsWith("[") ? option[1] : "<" + option[1] + ">"));
      // Pads the option column to 36 characters so the help texts line up.
      System.out.println(String.format("  %-36s %s", name, MessageResources.format(option[2])));
    }
  }
}
