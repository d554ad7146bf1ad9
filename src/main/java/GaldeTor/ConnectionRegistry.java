/*
 * Maps connection ids to their DbConnection and to a ServerConnection that get opens lazily. get
 * builds the ServerConnection from the registered connection's current settings, opens it and
 * caches it until it is found closed or the id is removed. Every map access holds the registry's
 * lock.
 */
package GaldeTor;

import java.util.HashMap;
import java.util.Map;

/**
 * The connections by id, and the one ServerConnection for each, opened on first use and opened
 * again after it was lost.
 */
public class ConnectionRegistry implements MongoConnectionSource {
  private final Map<String, DbConnection> connections = new HashMap<String, DbConnection>();
  private final Map<String, ServerConnection> servers = new HashMap<String, ServerConnection>();

  public synchronized void register(String id, DbConnection connection) {
    connections.put(id, connection);
  }

  public synchronized ServerConnection get(String id) throws Exception {
    ServerConnection server = servers.get(id);
    // A cached server connection that has closed is replaced, so callers always get an open one or
    // an exception.
    if (server == null || server.isClosed()) {
      DbConnection connection = connections.get(id);
      if (connection == null) {
        throw new OpException("ConnectionRegistry", "No connection is registered under the id " + id + ".");
      }
      // Settings are read again at each open, so property changes made since the last open apply
      // after a reconnect.
      server = new ServerConnection(ConnectionSettings.from(connection), id);
      // It is cached only after open succeeds, so a failed open leaves nothing behind and the next
      // get tries again.
      server.open();
      servers.put(id, server);
    }
    return server;
  }

  /** The connection registered under that id, or null. */
  public synchronized MongoConnection findConnection(String name) {
    DbConnection connection = connections.get(name);
    // A registered connection of another type is also reported as null.
    return connection instanceof MongoConnection ? (MongoConnection) connection : null;
  }

  /** Registers the connection under its own id. */
  public void addConnection(MongoConnection mongoConn) {
    register(mongoConn.getConnectionId(), mongoConn);
  }

  /** Closes the connection's ServerConnection and forgets the connection. */
  public synchronized void remove(String id) {
    // Both maps are cleared before closing, so a later get for the id fails instead of reopening.
    ServerConnection server = servers.remove(id);
    connections.remove(id);
    if (server != null) {
      server.close();
    }
  }
}
