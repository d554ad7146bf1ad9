/*
 * Presents query rows either straight from a ResultCursor or from a list buffered in reverse, and
 * converts each text cell by its column's SQL type when it is read. reverse, totals and empty
 * switch to buffered mode; after that, next walks the list with position and the ResultCursor is
 * not read again. getValue must follow a call to next that returned true.
 */
package GaldeTor;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query as they come from the server: a ResultCursor read through the columns'
 * SQL types (integers, longs, doubles, booleans and datetimes as such, the rest as text).
 */
public class QueryCursor implements ExecutedQueryResult {
  private final ColumnSchema[] columns;
  private final ResultCursor cursor;
  private final AbstractQueryBase query;
  /**
   * Non-null means buffered mode; the rows are held last first.
   */
  private List<Object[]> reversed;
  /**
   * Index into reversed; it starts at -1 so that the first next moves to row 0.
   */
  private int position;

  public QueryCursor(ColumnSchema[] columns, ResultCursor cursor, AbstractQueryBase query) {
    this.columns = columns;
    this.cursor = cursor;
    this.query = query;
  }

  /**
   * Gives the rows last first: all rows are read now, then given back in reverse order.
   */
  QueryCursor reverse() throws DecodeException {
    reversed = new ArrayList<Object[]>();
    while (cursor.next()) {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = cursor.getColumn(i);
      }
      // Inserting each row at index 0 reverses the order while the rows are read.
      reversed.add(0, row);
    }
    // Every row is buffered by this point, so the server cursor can be closed.
    cursor.close();
    position = -1;
    return this;
  }

  /**
   * For aggregates over all rows (no GROUP BY, HAVING or OFFSET), reads their one row now; where
   * $group gave none (no documents), gives the row SQL gives: COUNT 0, the others NULL. False,
   * reading nothing, for any other query.
   */
  boolean totals(SelectQuery select) throws DecodeException {
    // Only a single-row aggregate qualifies: SELECT COUNT(*) FROM t WHERE ... goes on, while a
    // GROUP BY query returns false with nothing read.
    if (!select.hasAggregates() || select.getGroupBy() != null || select.getHaving() != null || select.getSkip() > 0) {
      return false;
    }
    reverse();
    if (reversed.isEmpty()) {
      Object[] row = new Object[columns.length];
      // i stays below both the column count and the number of select items, so any extra columns
      // stay null.
      for (int i = 0; i < row.length && i < select.getExpressions().size(); i++) {
        ColumnExpression e = select.getExpressions().get(i);
        // COUNT gets the text "0" because cells are read as strings; the other aggregates get
        // null, so (COUNT, SUM) gives ("0", null).
        row[i] = e instanceof AggregateFunction && e.getName().startsWith("count") ? "0" : null;
      }
      reversed.add(row);
    }
    return true;
  }

  /**
   * No rows, for LIMIT 0 (a find cannot ask for none, and servers refuse $limit: 0).
   */
  static QueryCursor empty(ColumnSchema[] columns, AbstractQueryBase query) {
    // A null cursor works here because reversed is set and close skips a null cursor.
    QueryCursor cursor = new QueryCursor(columns, null, query);
    cursor.reversed = new ArrayList<Object[]>();
    cursor.position = -1;
    return cursor;
  }

  public QueryResult getResult() {
    return this;
  }

  @Override
  public AbstractQueryBase getQuery() {
    return query;
  }

  @Override
  public ColumnSchema[] getColumns() {
    return columns;
  }

  @Override
  public boolean next() throws Exception {
    if (reversed != null) {
      // Pre-increment moves to the next buffered row; after the last row, next keeps returning
      // false.
      return ++position < reversed.size();
    }
    return cursor.next();
  }

  @Override
  public Object getValue(int index) throws Exception {
    // Cells are read as strings, from the buffer or from the live cursor; a null cell is returned
    // as null whatever the column type.
    String text = (String) (reversed != null ? reversed.get(position)[index] : cursor.getColumn(index));
    if (text == null) {
      return null;
    }
    switch (columns[index].getSqlType()) {
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.DOUBLE:
        try {
          // Text that does not parse as the column's number type, such as "1.5" in an INTEGER
          // column, is returned as text.
          return columns[index].getSqlType() == Types.DOUBLE ? (Object) Double.valueOf(text)
              : columns[index].getSqlType() == Types.INTEGER ? (Object) Integer.valueOf(text) : (Object) Long.valueOf(text);
        } catch (NumberFormatException ex) {
          return text;
        }
      case Types.BOOLEAN:
        // Only lowercase "true" and "false" become a Boolean; "TRUE" stays text.
        return "true".equals(text) ? Boolean.TRUE : "false".equals(text) ? Boolean.FALSE : (Object) text;
      case Types.TIMESTAMP:
        // Only a "datetime" column holding integer text becomes a Timestamp, with the number taken
        // as epoch milliseconds; other text, such as an ISO date, is returned unchanged.
        return "datetime".equals(columns[index].getTypeName()) && text.matches("-?\\d+") ? new Timestamp(Long.parseLong(text)) : text;
      default:
        return text;
    }
  }

  @Override
  public void close() throws Exception {
    if (cursor != null) {
      cursor.close();
    }
  }
}
