/*
 * Defines what a data provider must offer the JDBC layer and keeps the one piece of shared state,
 * the DbConnection given through setConnection. setConnection has to run before connect, because
 * the base connect only checks that a connection is present and throws OpException otherwise.
 * getColumns is the only metadata call with a default. Transactions, listeners, catalog, schema,
 * table and key metadata, and query execution are all left to subclasses.
 */
package GaldeTor;

import java.util.List;

/**
 * A data source as the JDBC layer sees it: connection, metadata and queries. A driver's provider
 * works on the DbConnection its session gives it.
 */
public abstract class AbstractDataProvider {
  /**
   * Null until setConnection is called; the base connect rejects that state.
   */
  private DbConnection dbConnection;

  public void setConnection(DbConnection connection) {
    this.dbConnection = connection;
  }

  public DbConnection getConnection() {
    return dbConnection;
  }

  /** Opens the connection; a provider opens its server connection first. */
  public void connect() throws Exception {
    // Only a presence check: no connection is opened or tested here.
    if (dbConnection == null) {
      throw new OpException("connect", "The provider has no connection.");
    }
  }

  /** The columns a provider knows without asking its source: none. */
  public ColumnMetadata[] getColumns(String catalog, String schema, String table) throws Exception {
    // A fresh zero-length array, never null, so callers can iterate without a check.
    return new ColumnMetadata[0];
  }

  public abstract void testConnection() throws Exception;

  public abstract void disconnect() throws Exception;

  public abstract Transaction getTransaction() throws Exception;

  public abstract void setListener(Listener listener);

  public abstract Listener getListener();

  public abstract String[] getCatalogNames() throws Exception;

  public abstract CatalogInfo[] getCatalogs(String catalog) throws Exception;

  public abstract TableInfo[] getTables(String catalog, String schema) throws Exception;

  public abstract TableInfo[] getListedTables(String catalog, String schema) throws Exception;

  public abstract SchemaInfo[] getSchemaInfo(String catalog, String schema) throws Exception;

  public abstract PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;

  public abstract QueryResult executeQuery(QueryRequest request) throws Exception;

  public abstract QueryResult executeQuery(QueryRequest request, List<QueryColumn> columns, int fetchDirection) throws Exception;
}
