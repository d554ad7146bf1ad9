/*
 * Extends TableInfo with remarks, owner, a read-only flag and a column array, all fixed at
 * construction; only remarks is readable here, and the columns array is kept as the very reference
 * the caller passed, not a copy.
 */
package GaldeTor;

/**
 * A TableInfo as the metadata builds it, with its remarks, whether it is read-only, and its
 * columns when known.
 */
public class TableSchema extends TableInfo {
  private final String remarks;
  private final String owner;
  private final boolean readOnly;
  private final ColumnSchema[] columns;

  public TableSchema(String catalog, String schema, String name, String type, String remarks, String owner,
      boolean readOnly, ColumnSchema[] columns) {
    super(catalog, schema, name, type);
    this.remarks = remarks;
    this.owner = owner;
    this.readOnly = readOnly;
    this.columns = columns;
  }

  public String getRemarks() {
    return remarks;
  }
}
