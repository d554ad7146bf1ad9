/*
 * Builds a session in two steps. The caller sets properties by name, then initialize makes the
 * concrete connection and provider through the subclass's factory methods and copies the text
 * properties into the connection. ConnectionPool calls initialize once for each fresh session.
 */
package GaldeTor;

import java.util.Map;

/**
 * A session as the driver builds it: properties are set one by one, then initialize() creates the
 * provider and its connection from them.
 */
public abstract class ConnectionProperties extends ConnectionSession {
  private final String name;

  public ConnectionProperties(String name) {
    // The name prefixes this session's log messages.
    this.name = name;
  }

  public void set(String name, Object value) {
    setProperty(name, value);
  }

  public Object get(String name) {
    return getValue(name);
  }

  /**
   * A new data provider of this driver.
   */
  protected abstract AbstractDataProvider createProvider() throws Exception;

  /**
   * A new, not yet opened, connection of this driver.
   */
  protected abstract DbConnection createConnection() throws Exception;

  /**
   * Hands the text properties to a new connection and gives it to a new provider. With
   * ConnectOnOpen=true the server connection is opened now, else at its first use.
   */
  public void initialize() throws Exception {
    connection = createConnection();
    for (Map.Entry<String, Object> e : getProperties().entrySet()) {
      // Only String values reach the connection, and values of other types stay in the session
      // alone.
      if (e.getValue() instanceof String) {
        connection.setProperty(e.getKey(), (String) e.getValue());
      }
    }
    // The provider is made after the connection has all its properties, so setConnection sees
    // them.
    provider = createProvider();
    provider.setConnection(connection);
    log(name + ": connection to " + getProperty("server") + ":" + getProperty("port") + " initialized.", 1);
    // An absent ConnectOnOpen counts as false, leaving the server connection unopened until first
    // use.
    if (ExceptionFormatter.parseBoolean(getProperty("connectonopen"), false)) {
      provider.connect();
      log("Connected.", 2);
    }
  }
}
