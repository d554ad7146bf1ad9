/*
 * Holds a connection's settings as fields with defaults. from fills most of them from the
 * connection's lower-case properties, turning text into numbers and flags with fallbacks when a
 * property is blank or absent. TypeDetection wraps the comma-separated scheme and answers whether
 * it includes Recent.
 */
package GaldeTor;

/**
 * Settings of a connection. The proxy fields (autoDetect ... proxyType) are the connection-wide
 * HTTP proxy or firewall that remote feeds go through.
 */
public class ConnectionSettings {
  public String autoDetect;
  /**
   * from reads this from the "server" property.
   */
  public String host;
  public String user;
  public String password;
  /**
   * Kept as text, as the property gives it.
   */
  public String port;
  /**
   * from reads this from the "authmechanism" property.
   */
  public String authScheme;
  public String sslMode;
  /** "http" (or null) for an HTTP proxy; "tunnel", "socks4" or "socks5" for a firewall. */
  public String proxyType;

  /** The Database property: the schema (MongoDB database) used when a call names none. */
  public String schema;
  /** Joins the names of nested fields into column names. */
  public String pathSeparator = ".";
  /** FlattenArrays: "n" for every array, or "name=n,..." ; -1 takes all elements. */
  public String arrayLimits;
  /** FlattenObjects: nested documents become columns of their own. */
  public boolean flattenNested = true;
  public int fetchSize = 100;
  /** The documents a find asks for in its first reply: 0 for the server's batches, all rows in turn. */
  public int batchSize;
  /** RowScanDepth: the documents sampled to find the columns and their types. */
  public int rowScanDepth = 100;
  /** Timeout in seconds. */
  public int timeout = 60;
  public boolean slaveOk;
  /** Set by the server connection's handshake. */
  public ServerVersion serverVersion = new ServerVersion("", 0);
  /** TypeDetectionScheme, such as "RowScan,Recent". */
  public TypeDetection typeDetection = new TypeDetection("RowScan");
  public String logfile;
  public int verbosity = 1;
  /** UseSSL, and SSLServerCert: the server certificate accepted ("*" for any). */
  public boolean useSsl;
  public String sslServerCert;
  /** AuthDatabase: the database the user is defined in. */
  public String authDatabase;
  /** Tables: the collections listed as the tables, comma-separated. */
  public String tables;

  /**
   * The settings of a MongoDB connection, read from its connection properties.
   */
  public static ConnectionSettings from(DbConnection connection) {
    ConnectionSettings s = new ConnectionSettings();
    s.host = connection.getProperty("server");
    s.port = connection.getProperty("port");
    s.user = connection.getProperty("user");
    s.password = connection.getProperty("password");
    s.authScheme = connection.getProperty("authmechanism");
    // A blank Database gives null, and any other value is trimmed. For example, " test " becomes
    // "test".
    s.schema = ExceptionFormatter.isBlank(connection.getProperty("database")) ? null : connection.getProperty("database").trim();
    // An absent FlattenArrays becomes "".
    s.arrayLimits = ExceptionFormatter.defaultIfNull(connection.getProperty("flattenarrays"), "");
    s.flattenNested = ExceptionFormatter.parseBoolean(connection.getProperty("flattenobjects"), true);
    // 100 is used when RowScanDepth is not given.
    s.rowScanDepth = ExceptionFormatter.toInt(connection.getProperty("rowscandepth"), 100);
    s.timeout = ExceptionFormatter.toInt(connection.getProperty("timeout"), 60);
    s.slaveOk = ExceptionFormatter.parseBoolean(connection.getProperty("slaveok"), false);
    // A blank scheme keeps the "RowScan" default.
    if (!ExceptionFormatter.isBlank(connection.getProperty("typedetectionscheme"))) {
      s.typeDetection = new TypeDetection(connection.getProperty("typedetectionscheme"));
    }
    s.useSsl = ExceptionFormatter.parseBoolean(connection.getProperty("usessl"), false);
    s.sslServerCert = connection.getProperty("sslservercert");
    s.authDatabase = connection.getProperty("authdatabase");
    s.tables = connection.getProperty("tables");
    s.logfile = connection.getProperty("logfile");
    s.verbosity = ExceptionFormatter.toInt(connection.getProperty("verbosity"), 1);
    return s;
  }

  /**
   * How column types are found: "RowScan" samples documents, "Recent" samples the newest ones.
   */
  public static final class TypeDetection {
    private final String scheme;

    TypeDetection(String scheme) {
      this.scheme = scheme;
    }

    public boolean isRecent() {
      // Each comma-separated part is compared ignoring case, so "RowScan,recent" counts as Recent.
      for (String part : ExceptionFormatter.split(scheme, ",")) {
        if (part.equalsIgnoreCase("Recent")) {
          return true;
        }
      }
      return false;
    }
  }
}
