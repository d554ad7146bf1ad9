/*
 * Builds BSON for a query on a NestedTable: a projection document that names each of its columns,
 * and the modifiers, which are always null.
 */
package GaldeTor;

/**
 * Encodes the parts of a sampling query besides the filter: the field selector of the table's
 * columns, and the query modifiers.
 */
public class QueryEncoder {
  /**
   * Set by setTable; while it is null, getProjection gives null.
   */
  private NestedTable table;

  public QueryEncoder(DbConnection connection, ConnectionSettings settings) {
  }

  public void setTable(NestedTable table) {
    this.table = table;
  }

  /** {path: 1, ...} for the table's columns; null (whole documents) when it lists none. */
  public byte[] getProjection() {
    if (table == null || table.getColumns().isEmpty()) {
      return null;
    }
    BsonWriter writer = new BsonWriter(null);
    writer.startDocument();
    for (ColumnSpec column : table.getColumns()) {
      // One element per column, keyed by the column's name with the value "1", so each listed
      // field is included.
      writer.startElement(column.getName(), 16);
      writer.setValue("1");
      writer.endElement();
    }
    writer.endDocument();
    return writer.toByteArray();
  }

  /** The query modifiers ($orderby and the like); a table of columns needs none. */
  public byte[] getOptions() {
    // Null means no modifier document is sent for a table of columns.
    return null;
  }
}
