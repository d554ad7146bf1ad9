/*
 * Holds what every server-side operation shares, all fixed at construction from the connection,
 * the server connection and the parsed query. Subclasses build request, selectRequest,
 * filterBuilder and schemaBuilder themselves and return their rows from execute. These four fields
 * start null.
 */
package GaldeTor;

import java.util.List;

/**
 * Base of an operation that runs a parsed query on the server: the query and its table, the
 * connections, and the request, row selection, filter and schema builders the operation fills.
 */
abstract class OperationBase {
  protected final AbstractQueryBase query;
  /** The name of the query's table, such as "orders" or "orders.items". */
  protected final String tableName;
  protected final DbConnection connection;
  protected final ServerConnection serverConnection;
  /** The table the requests go to, with its database: the query's, else the connection's current one. */
  protected final CollectionRef table;
  protected final ConnectionSettings settings;
  /** The values of the query's ? marks. */
  protected final List<QueryParameter> parameters;
  protected CommandRequest request;
  protected SelectRequest selectRequest;
  protected FilterBuilder filterBuilder;
  protected SchemaBuilder schemaBuilder;

  protected OperationBase(DbConnection connection, ServerConnection serverConnection, AbstractQueryBase query, List<QueryParameter> parameters) {
    this.query = query;
    this.connection = connection;
    this.serverConnection = serverConnection;
    this.parameters = parameters;
    this.settings = serverConnection.getSettings();
    CollectionRef named = query.getTable();
    // Takes the table name without the database and without the alias.
    this.tableName = named.getName();
    // A query that names no database falls back to the server connection's current one, while the
    // name and alias come from the query. For example, a query on orders with no database, run
    // while the connection is on shop, targets shop.orders.
    this.table = new CollectionRef(named.getDatabase() != null ? named.getDatabase() : serverConnection.getDatabase(),
        named.getName(), named.getAlias());
  }

  /**
   * Runs the operation and returns its rows.
   */
  protected abstract OperationResult execute() throws Exception;
}
