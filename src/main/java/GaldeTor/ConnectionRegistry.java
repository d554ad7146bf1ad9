package GaldeTor;

import java.util.HashMap;
import java.util.Map;

/**
 * The connections by id, and the one ServerConnection for each, opened on first use and opened
 * again after it was lost.
 */
public class ConnectionRegistry {
  private final Map<String, DbConnection> connections = new HashMap<String, DbConnection>();
  private final Map<String, ServerConnection> servers = new HashMap<String, ServerConnection>();

  public synchronized void register(String id, DbConnection connection) {
    connections.put(id, connection);
  }

  public synchronized ServerConnection get(String id) throws Exception {
    ServerConnection server = servers.get(id);
    if (server == null || server.isClosed()) {
      DbConnection connection = connections.get(id);
      if (connection == null) {
        throw new OpException("ConnectionRegistry", "No connection is registered under the id " + id + ".");
      }
      server = new ServerConnection(ConnectionSettings.from(connection), id);
      server.open();
      servers.put(id, server);
    }
    return server;
  }

  /** Closes the connection's ServerConnection and forgets the connection. */
  public synchronized void remove(String id) {
    ServerConnection server = servers.remove(id);
    connections.remove(id);
    if (server != null) {
      server.close();
    }
  }
}
