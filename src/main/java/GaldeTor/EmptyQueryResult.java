/*
 * A QueryResult that is exhausted from the start, so a caller's row loop runs zero times.
 */
package GaldeTor;

/**
 * The answer to a command that gives no rows: no columns and no rows.
 */
public class EmptyQueryResult implements QueryResult {

  @Override
  public ColumnSchema[] getColumns() {
    return new ColumnSchema[0];
  }

  @Override
  public boolean next() {
    return false;
  }

  @Override
  public Object getValue(int index) {
    // Since next never returns true, there is never a current row to read.
    throw new OpException("EmptyQueryResult", "The result has no rows.");
  }

  @Override
  public void close() {
  }
}
