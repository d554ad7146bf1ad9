/*
 * Holds one connection's case-insensitive properties, its data provider and the DbConnection the
 * provider uses. Property access locks on the map, so pooled sessions can be read from several
 * threads. setDatabase, testConnection and close use the provider and connection, which
 * ConnectionProperties.initialize sets. Logging reads Logfile and Verbosity from the same
 * properties each time.
 */
package GaldeTor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state behind one JDBC connection: its properties (names are case-insensitive), the data
 * provider and the DbConnection the provider works on. A pooled session outlives the JDBC
 * connections that use it in turn.
 */
public class ConnectionSession {
  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
  protected AbstractDataProvider provider;
  protected DbConnection connection;
  private boolean closed;

  /**
   * The property as text, or null when it is not set.
   */
  public String getProperty(String name) {
    Object value = getValue(name);
    return value == null ? null : value.toString();
  }

  public void setProperty(String name, Object value) {
    synchronized (properties) {
      // Keys are lower-cased, so "Database" and "database" name the same entry and the later set
      // wins.
      properties.put(name.toLowerCase(), value);
    }
  }

  protected Object getValue(String name) {
    synchronized (properties) {
      return properties.get(name.toLowerCase());
    }
  }

  protected Map<String, Object> getProperties() {
    synchronized (properties) {
      // Returns a copy, so callers can iterate without holding the lock while others set
      // properties.
      return new LinkedHashMap<String, Object>(properties);
    }
  }

  /**
   * Makes the MongoDB database the session works on: its own, its server connection's, and so the
   * provider's, which reads the connection's settings again.
   */
  public void setDatabase(String database) {
    setProperty("database", database);
    // This needs initialize to have run, because connection and provider are null before it.
    connection.setProperty("database", database);
    // Passing the same connection again makes the provider read its settings, including the new
    // database.
    provider.setConnection(connection);
  }

  public AbstractDataProvider getProvider() {
    return provider;
  }

  public DbConnection getConnection() {
    return connection;
  }

  /**
   * Writes the message to the Logfile when its level is at most Verbosity.
   */
  public void log(String message, int level) {
    String file = getProperty("logfile");
    // Without a Logfile nothing is written, and Verbosity is not even read.
    if (file == null || file.length() == 0) {
      return;
    }
    int verbosity = 1;
    try {
      // A missing or non-numeric Verbosity makes this throw, and the level stays at 1. With
      // Verbosity 1, a level-2 message is dropped.
      verbosity = Integer.parseInt(getProperty("verbosity").trim());
    } catch (Exception ex) {
    }
    if (level <= verbosity) {
      DriverLog.forFile(file).log(level, message);
    }
  }

  /**
   * Opens and closes a server connection, throwing when that fails.
   */
  public void testConnection() throws Exception {
    provider.testConnection();
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() throws Exception {
    // A second close does nothing.
    if (closed) {
      return;
    }
    // The flag is set before disconnecting, so the session counts as closed even if disconnect
    // throws.
    closed = true;
    log("Closing the connection.", 1);
    if (provider != null) {
      provider.disconnect();
    }
  }
}
