/*
 * MongoDB connection that gives each instance a unique id. It also lists databases by opening and
 * closing its own ServerConnection.
 */
package GaldeTor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to a MongoDB server. Its id names the ServerConnection that the providers share
 * in their registry.
 */
public class MongoConnection extends DbConnection {
  /**
   * The counter is shared by all instances, so ids within one JVM run are "mongodb-1",
   * "mongodb-2", and so on, never repeating.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  private final String connectionId = "mongodb-" + counter.incrementAndGet();

  public String getConnectionId() {
    return connectionId;
  }

  /**
   * The databases the connection works with: the Database property when set, else every
   * database of the server, read over a server connection of its own.
   */
  public String[] getDatabaseNames() throws Exception {
    ServerConnection serverConn = new ServerConnection(ConnectionSettings.from(this), connectionId);
    serverConn.open();
    try {
      // The metadata database is selected before the catalog query, because the catalog listing
      // runs against it.
      serverConn.setDatabase(SystemConstants.METADATA_DATABASE);
      CatalogInfo[] catalogs = new CollectionMetadata(serverConn, getCatalog()).getCatalogs();
      String[] names = new String[catalogs.length];
      for (int i = 0; i < names.length; i++) {
        names[i] = catalogs[i].getName();
      }
      return names;
    } finally {
      // The temporary server connection is always closed, even when listing fails.
      serverConn.close();
    }
  }
}
