/*
 * Shared singleton whose format returns the statement text that a query node carries, unchanged;
 * no SQL is built from the node tree.
 */
package GaldeTor;

/**
 * The SQL text of statements and of query nodes, as the engine runs them.
 */
public class SqlFormatter {
  private static final SqlFormatter INSTANCE = new SqlFormatter();

  public static SqlFormatter getInstance() {
    return INSTANCE;
  }

  public String format(QueryNode node) {
    return toSql(node.getStatement());
  }

  public String toSql(SqlStatement stmt) {
    return stmt.getText();
  }
}
