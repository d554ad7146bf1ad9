/*
 * Serves two uses through two constructors: the metadata path sets only schema, and the TDS path
 * sets only the public wire fields. The other group stays null or zero.
 */
package GaldeTor;

/**
 * A column as the metadata calls answer it: its ColumnSchema.
 */
public class ColumnMetadata {
  private ColumnSchema schema;

  public ColumnMetadata(ColumnSchema schema) {
    this.schema = schema;
  }

  public ColumnSchema getSchema() {
    return schema;
  }

  /** TDS: a COLMETADATA entry's user type, flags, TYPE_INFO, table name parts (TEXT, NTEXT, IMAGE) and name. */
  public long userType;
  public int flags;
  public TypeInfo typeInfo;
  public String[] tableParts;
  public String name;

  /**
   * getSchema returns null for objects built with this constructor.
   */
  public ColumnMetadata(long userType, int flags, TypeInfo typeInfo, String[] tableParts, String name) {
    this.userType = userType;
    this.flags = flags;
    this.typeInfo = typeInfo;
    this.tableParts = tableParts;
    this.name = name;
  }
}
