/*
 * Serves metadata and queries for a MongoDB-backed connection. setConnection must run first: it
 * stores the connection, derives its settings, takes the id from a MongoConnection and registers
 * the connection in a registry shared by every instance. Each metadata method defaults a null
 * catalog to the connection's catalog and a blank schema to the configured one, fetches the
 * ServerConnection for the id, points it at a database and hands off to a metadata class. Queries
 * follow the same path but end in a query plan, either from the parsed SQL or from a parsed shell
 * command.
 */
package GaldeTor;

import java.util.List;
import java.util.Vector;

public class MongoDataProvider extends AbstractDataProvider {

  private DbConnection connection;
  private ConnectionSettings settings;
  private String connectionId;
  /**
   * Static, so all providers share one registry; each provider reads and writes only the entry
   * under its own id.
   */
  private static ConnectionRegistry registry = new ConnectionRegistry();

  @Override
  public void setConnection(DbConnection connection) {
    this.connection = connection;

    settings = ConnectionSettings.from(this.connection);

    // The id changes only for a MongoConnection; for any other connection the previous id, null on
    // a new instance, is what gets registered.
    if (connection instanceof MongoConnection) {
      connectionId = ((MongoConnection)connection).getConnectionId();
    }

    registry.register(connectionId, connection);
    super.setConnection(connection);
  }

  @Override
  public void testConnection() throws Exception {
    // Opens and closes a fresh ServerConnection built from the settings instead of the registered
    // one, so a test leaves the registry untouched.
    ServerConnection serverConn = new ServerConnection(settings, connectionId);
    serverConn.open();
    serverConn.close();
  }

  @Override
  public void connect() throws Exception {
    // The looked-up value is discarded before the base class connects.
    registry.get(connectionId);
    super.connect();
  }

  @Override
  public void disconnect() throws Exception {
    // Only removes this id's registry entry.
    registry.remove(connectionId);
  }

  @Override
  public Transaction getTransaction() throws Exception {
    // No transactions are offered; callers get null.
    return null;
  }

  /**
   * Listeners are ignored: setting one does nothing and getListener returns null.
   */
  @Override
  public void setListener(Listener listener) {
  }

  @Override
  public Listener getListener() {
    return null;
  }

  @Override
  public String[] getCatalogNames() throws Exception {
    // Assumes the connection is a MongoConnection; any other type fails with a ClassCastException.
    return ((MongoConnection)connection).getDatabaseNames();
  }

  @Override
  public CatalogInfo[] getCatalogs(String catalog) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    ServerConnection serverConn = registry.get(connectionId);
    // Catalogs are read from the metadata database, and the shared ServerConnection stays switched
    // to it afterwards, which is why every other method sets its own database before use.
    serverConn.setDatabase(SystemConstants.METADATA_DATABASE);
    CollectionMetadata metadata = new CollectionMetadata(serverConn, catalog);
    return metadata.getCatalogs();
  }

  @Override
  public TableInfo[] getTables(String catalog, String schema) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    if (StringUtil.isNullOrEmpty(schema)) {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);

    // When schema is blank, then list collections within all databases.
    if (StringUtil.isNullOrEmpty(schema)) {
      // getCatalogs switches to the metadata database, then the loop moves the connection to each
      // catalog in turn and leaves it on the last one.
      CatalogInfo[] catalogs = getCatalogs(catalog);
      Vector<TableInfo> temp = new Vector<TableInfo> ();

      for (CatalogInfo c : catalogs) {
        serverConn.setDatabase(c.getName());

        // The requested catalog, not c, is passed; c's name only selects the database whose
        // collections are listed.
        CollectionMetadata  collMetadata = new CollectionMetadata(serverConn, catalog);
        TableInfo[] tables = collMetadata.getTables(c.getName());

        for (TableInfo t : tables) {
          temp.add(t);
        }
      }

      return temp.toArray(new TableInfo[0]);
    }
    else {
      // With a schema, only that database's collections are listed.
      serverConn.setDatabase(schema);
      CollectionMetadata metadata = new CollectionMetadata(serverConn, catalog);
      return metadata.getTables(schema);
    }
  }

  @Override
  public TableInfo[] getListedTables(String catalog, String schema) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    if (StringUtil.isNullOrEmpty(schema)) {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);
    // Uses the same defaults as getTables but reads only the schema's database through
    // ListedMetadata; it never scans all databases.
    serverConn.setDatabase(schema);
    ListedMetadata metadata = new ListedMetadata(serverConn, catalog);
    return metadata.getTables(schema);
  }

  @Override
  public ColumnMetadata[] getColumns(String catalog, String schema, String collectionName) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    if (StringUtil.isNullOrEmpty(schema)) {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);
    serverConn.setDatabase(schema);
    MongoMetadataBase metadata = null;

    // Picks the metadata source: a known namespace uses NamespaceMetadata, a name in the
    // connection's table list uses ListedMetadata, and anything else falls back to
    // CollectionMetadata.
    if (NamespaceRef.find(new CollectionRef(collectionName), connection) != null) {
      metadata = new NamespaceMetadata(serverConn, catalog);
    } else {
      boolean found = false;

      // A failure while listing tables is swallowed and leaves found false, so the lookup falls
      // through to CollectionMetadata.
      try {
        TableInfo[] listed = connection.getTables(catalog, schema);

        for (TableInfo t : listed) {
          if (ExceptionFormatter.equal(t.getName(), collectionName)) {
            found = true;
            break;
          }
        }
      } catch (Exception ex) { }

      if (found) {
        metadata = new ListedMetadata(serverConn, catalog);
      } else {
        metadata = new CollectionMetadata(serverConn, catalog);
      }
    }

    ColumnMetadata[] columns = metadata.getColumns(schema, collectionName);
    // The base-class call runs after the metadata lookup and its result is discarded; the returned
    // columns come from metadata.
    super.getColumns(catalog, schema, collectionName);
    return columns;
  }

  @Override
  public SchemaInfo[] getSchemaInfo(String catalog, String schema) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    if (StringUtil.isNullOrEmpty(schema)) {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);
    serverConn.setDatabase(schema);
    CollectionMetadata metadata = new CollectionMetadata(serverConn, catalog);
    return metadata.getSchemaInfo(schema);
  }

  @Override
  public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String collectionName) throws Exception {
    if (catalog == null) {
      catalog = connection.getCatalog();
    }

    if (StringUtil.isNullOrEmpty(schema)) {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);
    serverConn.setDatabase(schema);
    CollectionMetadata metadata = new CollectionMetadata(serverConn, catalog);
    return metadata.getPrimaryKeys(schema, collectionName);
  }

  @Override
  public QueryResult executeQuery(QueryRequest request) throws Exception {
    // This overload returns null; results come from the three-argument form.
    return null;
  }

  @Override
  public QueryResult executeQuery(QueryRequest request, List<QueryColumn> columns, int fetchDirection) throws Exception {
    SqlStatement sqlStmt = request.getStatement();
    // A statement with no parsed query has no table reference and goes to the shell-command branch
    // below.
    CollectionRef collectionRef = (sqlStmt.getQuery() != null) ? sqlStmt.getQuery().getTable() : null;
    String schema = null;

    // A database on the table reference overrides the configured schema; for example, a table
    // whose database is sales runs against sales even if the schema setting names another.
    if (collectionRef != null && collectionRef.getDatabase() != null) {
      schema = collectionRef.getDatabase();
    } else {
      schema = settings.schema;
    }

    ServerConnection serverConn = registry.get(connectionId);
    serverConn.setDatabase(schema);
    // The plans bound each wait for a reply by the settings' timeout: the statement's, else Timeout.
    serverConn.getSettings().timeout = sqlStmt.getTimeout() > 0 ? sqlStmt.getTimeout() : settings.timeout;

    // A statement with parameters and a parsed query goes through SelectQuery and skips the
    // namespace check below.
    if (request.getParameters() != null && request.getParameters().size() > 0 && sqlStmt.getQuery() != null) {
      return new SelectQuery(connection, serverConn, request, columns).execute().getResult();
    }

    if (collectionRef != null) {
      QueryPlan query = null;

      // A table known as a namespace gets a CollectionQueryPlan; otherwise an AggregateQueryPlan,
      // whose last argument is true only when fetchDirection is 16.
      if (NamespaceRef.find(collectionRef, connection) != null) {
        query = new CollectionQueryPlan(connection, serverConn, sqlStmt.getQuery(), columns);
      }
      else {
        query = new AggregateQueryPlan(
                      connection,
                      serverConn,
                      sqlStmt.getQuery(),
                      columns,
                      fetchDirection == 16
                      );
      }
      QueryCursor cursor = query.execute();
      return cursor.getResult();
    } else {
      ShellParser shellParser = new ShellParser(sqlStmt.getText());

      try {
        // A parse error is rethrown with the command text and the original message.
        shellParser.parse();
      }
      catch (Exception ex) {
        throw MessageFormatter.createException("executeQuery", "Unable to parse the shell command, {0}, {1}.",
          new Object[] { sqlStmt.getText(), ExceptionFormatter.messageOf(ex)});
      }

      QueryPlan query = null;

      // A command with more than one call runs as a CollectionQueryPlan, and one call or none as
      // an AggregateQueryPlan with the flag false; neither gets the column list.
      if (shellParser.getCommand().getCalls().size() > 1) {
        query = new CollectionQueryPlan(connection, serverConn, shellParser.getCommand(), null);
      }
      else {
        query = new AggregateQueryPlan(connection, serverConn, shellParser.getCommand(), null, false);
      }

      QueryCursor cursor = query.execute();

      // A null cursor means the command was not handled, so it is logged at level 0 and an empty
      // result is returned instead of an error.
      if (null != cursor) {
        return cursor.getResult();
      }
      else {
        serverConn.log(MessageFormatter.format("The query '{0}' is not supported.", new Object[] { sqlStmt.getText() }), 0);
        return new EmptyQueryResult();
      }
    }
  }
}
