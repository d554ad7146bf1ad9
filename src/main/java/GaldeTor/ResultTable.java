/*
 * Keeps a result's columns and rows in memory so they can be read more than once. read drains any
 * QueryResult into a table and closes it, next and getValue walk the rows with a position that
 * beforeFirst resets, and getRange returns a slice. Nothing is held on the server, so close and
 * setHandler do nothing.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory with their columns: a subquery's rows, or the rows the engine computes.
 */
public class ResultTable implements ResultReader {
  private final ColumnSchema[] columns;
  private final List<Object[]> rows;
  /**
   * -1 is before the first row; rows.size() is past the last.
   */
  private int position = -1;

  public ResultTable(ColumnSchema[] columns, List<Object[]> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * Reads every row of the result now, then closes it.
   */
  public static ResultTable read(QueryResult result) throws Exception {
    try {
      ColumnSchema[] columns = result.getColumns();
      List<Object[]> rows = new ArrayList<Object[]>();
      while (result.next()) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
          row[i] = result.getValue(i);
        }
        rows.add(row);
      }
      return new ResultTable(columns, rows);
    } finally {
      // The source is closed even when reading a row fails.
      result.close();
    }
  }

  /**
   * Moves before the first row, so the rows can be read again.
   */
  public void beforeFirst() {
    position = -1;
  }

  public ColumnSchema[] getColumns() {
    return columns;
  }

  public boolean next() {
    // The position stops at rows.size(), so with two rows next returns true, true, then false on
    // every later call.
    if (position < rows.size()) {
      position++;
    }
    return position < rows.size();
  }

  public Object getValue(int index) throws Exception {
    if (position < 0 || position >= rows.size()) {
      throw new OpException("ResultTable", "There is no current row.");
    }
    return rows.get(position)[index];
  }

  public boolean isNull(int index) throws Exception {
    return getValue(index) == null;
  }

  public boolean hasRows() {
    return !rows.isEmpty();
  }

  public Object getRange(int start, int length) {
    // Both ends are clamped to the row count, so start 5 on three rows gives an empty list;
    // subList returns a view backed by the rows.
    return rows.subList(Math.min(start, rows.size()), Math.min(start + length, rows.size()));
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return columns.length;
  }

  public void setHandler(RowHandler handler) {
  }

  public void close() {
  }
}
