/*
 * Adds size, null checks, ranged access and a row handler to the row-by-row QueryResult.
 */
package GaldeTor;

/**
 * Rows the SQL engine reads one at a time, such as the rows of a subquery: a QueryResult that
 * also tells its size.
 */
public interface ResultReader extends QueryResult {
  boolean hasRows() throws Exception;

  boolean isNull(int index) throws Exception;

  /**
   * The rows from start (0-based), at most length of them.
   */
  Object getRange(int start, int length) throws Exception;

  int getRowCount();

  int getColumnCount();

  /**
   * Receives rows as they are read; a reader that holds its rows in memory can ignore it.
   */
  void setHandler(RowHandler handler);
}
