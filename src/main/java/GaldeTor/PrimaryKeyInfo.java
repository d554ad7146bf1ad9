/*
 * An immutable record of one primary-key column: catalog, schema, table, column name, its 1-based
 * position and the key name. All are fixed at construction without checks. A key over several
 * columns is described by several instances, ordered by sequence.
 */
package GaldeTor;

/**
 * A column of a table's primary key.
 */
public class PrimaryKeyInfo {
  private final String catalog;
  private final String schema;
  private final String table;
  private final String column;
  private final int sequence;
  private final String keyName;

  public PrimaryKeyInfo(String catalog, String schema, String table, String column, int sequence, String keyName) {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.column = column;
    this.sequence = sequence;
    this.keyName = keyName;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public String getColumn() {
    return column;
  }

  /** The 1-based position of the column in the key. */
  public int getSequence() {
    return sequence;
  }

  public String getKeyName() {
    return keyName;
  }
}
