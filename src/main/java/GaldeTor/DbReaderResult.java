/*
 * Exposes the rows of a find, read through its cursor, as an operation result with the given
 * columns.
 */
package GaldeTor;

/**
 * The rows of a find, read from the cursor over its replies.
 */
class DbReaderResult extends QueryCursor implements OperationResult {

  DbReaderResult(ColumnSchema[] columns, CursorResultSet cursor) {
    super(columns, cursor, null);
  }
}
