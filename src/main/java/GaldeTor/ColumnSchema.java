/*
 * An immutable record of column facts, set once through the long constructor and read through
 * getters. The two short constructors fill in defaults for columns whose only known facts are a
 * name, a type and perhaps a size or label. Only the flags and strings passed in are stored;
 * nothing is derived or checked.
 */
package GaldeTor;

/**
 * The description of a result or table column: where it comes from, its SQL type and size, and
 * its key and null flags.
 */
public class ColumnSchema {
  private int index;
  private String name;
  private String catalog;
  private String schema;
  private String table;
  private String tableAlias;
  private String column;
  private String label;
  private int sqlType;
  private int size;
  private int precision;
  private int scale;
  private String typeName;
  private boolean autoIncrement;
  private boolean readOnly;
  private boolean hidden;
  private boolean nullable;
  private boolean primaryKey;
  private boolean unique;
  private boolean caseSensitive;
  private Object defaultValue;
  private Object description;
  private Object extra;

  /**
   * Arguments map one to one onto the fields in declaration order. Many neighbouring arguments
   * share a type, so a swapped pair of booleans or strings still compiles and goes unnoticed;
   * callers must match positions exactly.
   */
  public ColumnSchema(int index, String name, String catalog, String schema, String table, String tableAlias,
      String column, String label, int sqlType, int size, int precision, int scale, String typeName,
      boolean autoIncrement, boolean readOnly, boolean hidden, boolean nullable, boolean primaryKey, boolean unique,
      boolean caseSensitive, Object defaultValue, Object description, Object extra) {
    this.index = index;
    this.name = name;
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.tableAlias = tableAlias;
    this.column = column;
    this.label = label;
    this.sqlType = sqlType;
    this.size = size;
    this.precision = precision;
    this.scale = scale;
    this.typeName = typeName;
    this.autoIncrement = autoIncrement;
    this.readOnly = readOnly;
    this.hidden = hidden;
    this.nullable = nullable;
    this.primaryKey = primaryKey;
    this.unique = unique;
    this.caseSensitive = caseSensitive;
    this.defaultValue = defaultValue;
    this.description = description;
    this.extra = extra;
  }

  /** A nullable column known only by its name, SQL type and size. */
  public ColumnSchema(String name, int sqlType, int size) {
    // name is also the column path and the label; nullable is true, every other flag false,
    // precision and scale 0, and typeName, catalog, schema and table null. Example: ("age",
    // Types.INTEGER, 4) gives getColumn "age", getLabel "age" and isNullable true.
    this(0, name, null, null, null, null, name, name, sqlType, size, 0, 0, null, false, false, false, true, false,
        false, false, null, null, null);
  }

  /** A text column known only by its name and label. */
  public ColumnSchema(String name, String label) {
    // Same defaults as the constructor above, except that the type is fixed to VARCHAR, the size
    // is 0, and the label can differ from the name.
    this(0, name, null, null, null, null, name, label, java.sql.Types.VARCHAR, 0, 0, 0, null, false, false, false, true,
        false, false, false, null, null, null);
  }

  public String getName() {
    return name;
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

  /** The source field's path. */
  public String getColumn() {
    return column;
  }

  public String getLabel() {
    return label;
  }

  /** A java.sql.Types code. */
  public int getSqlType() {
    return sqlType;
  }

  public int getSize() {
    return size;
  }

  public int getPrecision() {
    return precision;
  }

  public int getScale() {
    return scale;
  }

  /** The BSON type name, such as "string", "integer" or "bson:ObjectId". */
  public String getTypeName() {
    return typeName;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public boolean isNullable() {
    return nullable;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public Object getDescription() {
    return description;
  }
}
