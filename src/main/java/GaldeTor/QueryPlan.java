/*
 * Base for the ways a query is sent to the server; it holds the connections, settings and result
 * columns that each subclass's execute works with. Subclasses resolve the database with
 * databaseOf, type the result columns with columnsOf and map them to field paths with fieldsOf. A
 * plan that cannot group or aggregate calls checkPlain first, and typeConditions walks the WHERE
 * tree so compared values go out with the sampled field type.
 */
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
    // Settings come from the server connection here, so serverConnection must not be null.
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

  /**
   * The result columns: the select list typed from sampled documents, or every sampled column for
   * SELECT *.
   */
  protected ColumnSchema[] columnsOf(AbstractQueryBase query, CollectionRef ref, String database) {
    // A new reference is built so the schema is sampled from the resolved database, while the name
    // and alias stay as written.
    return new SchemaBuilder(serverConnection, connection).build(new CollectionRef(database, ref.getName(), ref.getAlias()), query);
  }

  /** The columns' field paths, as the row extraction reads them; width places in all. */
  protected static FieldRef[] fieldsOf(ColumnSchema[] schema, int width) {
    // Places past the schema get an empty path and label, and schema entries past width are
    // dropped; with two columns and width 3, index 2 is FieldRef.of("", "").
    FieldRef[] fields = new FieldRef[width];
    for (int i = 0; i < width; i++) {
      fields[i] = i < schema.length ? FieldRef.of(schema[i].getColumn(), schema[i].getLabel()) : FieldRef.of("", "");
    }
    return fields;
  }

  /**
   * Refuses what a find cannot do: a SELECT with GROUP BY, HAVING, DISTINCT or aggregates.
   */
  protected static void checkPlain(AbstractQueryBase query) {
    // Only SELECT queries are checked; any other query kind passes unchanged.
    if (query instanceof SelectQuery) {
      SelectQuery select = (SelectQuery) query;
      if (select.getGroupBy() != null || select.getHaving() != null || select.isDistinct() || select.hasAggregates()) {
        throw new OpException("QueryPlan", "GROUP BY, HAVING, DISTINCT and aggregates are not supported on an array table.");
      }
    }
  }

  /**
   * Gives each column the WHERE condition compares the type sampled from the documents, so a value
   * (a text parameter, say) is sent as the field's type.
   */
  protected void typeConditions(SelectQuery select, CollectionRef ref, String database) {
    if (select.getCriteria() != null) {
      typeColumns(select.getCriteria(), columnsOf(null, ref, database));
    }
  }

  private static void typeColumns(Object expr, ColumnSchema[] all) {
    // Operator nodes are walked on both sides, so a predicate nested at any depth is reached.
    if (expr instanceof OperatorNode) {
      typeColumns(((OperatorNode) expr).getLeft(), all);
      typeColumns(((OperatorNode) expr).getRight(), all);
    } else if (expr instanceof Predicate && ((Predicate) expr).getLeft() instanceof FieldReference) {
      // The predicate's left side is the compared column; a field reference on the right side is
      // not typed.
      ColumnExpression column = (ColumnExpression) ((Predicate) expr).getLeft();
      for (ColumnSchema c : all) {
        // Names match without regard to case, and a column that already has metadata keeps it, so
        // the first matching sampled column wins.
        if (column.getMetadata() == null && c.getColumn().equalsIgnoreCase(column.getName())) {
          column.setMetadata(new ColumnMetadata(c));
        }
      }
    }
  }
}
