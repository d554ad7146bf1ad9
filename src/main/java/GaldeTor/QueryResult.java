package GaldeTor;

/**
 * The rows a provider answers a query with: the column descriptions, then one row at a time.
 * BaseResultSet iterates it; the provider's executeQuery returns it.
 */
public interface QueryResult {
  /**
   * The columns of every row, in order.
   */
  ColumnSchema[] getColumns() throws Exception;

  /**
   * Moves to the next row; false once the rows are used up. Before the first call there is no
   * current row.
   */
  boolean next() throws Exception;

  /**
   * The value of the current row's column, 0-based; null for a missing value.
   */
  Object getValue(int index) throws Exception;

  /**
   * Releases whatever the result holds on the server.
   */
  void close() throws Exception;
}
