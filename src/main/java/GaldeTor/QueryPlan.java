package GaldeTor;

import java.util.List;

/**
 * A way to run a query on the server: a find, or an aggregate command.
 */
abstract class QueryPlan {
  protected final DbConnection connection;
  protected final ServerConnection serverConnection;
  protected final ConnectionSettings settings;
  protected final List<QueryColumn> columns;

  protected QueryPlan(DbConnection connection, ServerConnection serverConnection, List<QueryColumn> columns) {
    this.connection = connection;
    this.serverConnection = serverConnection;
    this.settings = serverConnection.getSettings();
    this.columns = columns;
  }

  /**
   * Sends the query and returns the cursor over its rows; null when the plan cannot run it.
   */
  abstract QueryCursor execute() throws Exception;

  /** The database a collection reference names, else the server connection's current one. */
  protected String databaseOf(CollectionRef ref) {
    return ref.getDatabase() != null ? ref.getDatabase() : serverConnection.getDatabase();
  }

  /** The metadata that samples the table: an array inside a collection, or the collection. */
  protected CollectionMetadata metadataOf(CollectionRef ref) {
    if (NamespaceRef.find(ref, connection) != null) {
      return new NamespaceMetadata(serverConnection, connection.getCatalog());
    }
    return new CollectionMetadata(serverConnection, connection.getCatalog());
  }

  /**
   * The result columns: the select list typed from sampled documents, or every sampled column for
   * SELECT *.
   */
  protected ColumnSchema[] columnsOf(AbstractQueryBase query, CollectionRef ref, String database) {
    SchemaStats stats = metadataOf(ref).getStats(database, ref.getName());
    List<ColumnSchema> list = query == null || query.getColumns().isEmpty()
        ? MongoMetadataBase.buildColumnsFromTypes(stats, connection.getCatalog(), database)
        : MongoMetadataBase.buildColumns(connection.getCatalog(), database, query.getColumns(), ref, stats);
    return list.toArray(new ColumnSchema[0]);
  }

  /** The columns' field paths, as the row extraction reads them; width places in all. */
  protected static FieldRef[] fieldsOf(ColumnSchema[] schema, int width) {
    FieldRef[] fields = new FieldRef[width];
    for (int i = 0; i < width; i++) {
      fields[i] = i < schema.length ? FieldRef.of(schema[i].getColumn(), schema[i].getLabel()) : FieldRef.of("", "");
    }
    return fields;
  }

  /**
   * Refuses what the plan cannot translate yet: a SELECT with WHERE, GROUP BY, HAVING, ORDER BY,
   * DISTINCT or aggregates.
   */
  protected static void checkPlain(AbstractQueryBase query) {
    if (query instanceof SelectQuery) {
      SelectQuery select = (SelectQuery) query;
      if (select.getCriteria() != null || select.getGroupBy() != null || select.getHaving() != null
          || !select.getOrderBy().isEmpty() || select.isDistinct() || select.hasAggregates()) {
        throw new OpException("QueryPlan", "WHERE, GROUP BY, HAVING, ORDER BY, DISTINCT and aggregates are not supported yet.");
      }
    }
  }
}
