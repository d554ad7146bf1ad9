/*
 * Answers JDBC column metadata from an array of ColumnSchema entries, one per column. Every
 * per-column method first goes through column(), so an index outside 1 to getColumnCount() fails
 * the same way everywhere. A null column array becomes an empty one. Answers the schema cannot
 * give, such as searchability and writability, are fixed constants.
 */
package GaldeTor;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Base of the driver's result set metadata: each column is answered from its ColumnSchema.
 */
public abstract class BaseResultSetMetaData implements ResultSetMetaData {
  protected BaseConnection connection;
  protected ColumnSchema[] columns;
  protected AbstractQueryBase query;

  public BaseResultSetMetaData(BaseConnection connection, ColumnSchema[] columns, AbstractQueryBase query) throws SQLException {
    this.connection = connection;
    // With an empty array, getColumnCount() returns 0 and every indexed call throws. For example,
    // column(1) reports a range of "1 to 0".
    this.columns = columns == null ? new ColumnSchema[0] : columns;
    this.query = query;
  }

  /**
   * Maps JDBC's 1-based index to the 0-based array. With 3 columns, index 3 reads columns[2],
   * while 0 or 4 throws DriverSQLException.
   */
  protected ColumnSchema column(int column) throws SQLException {
    if (column < 1 || column > columns.length) {
      throw new DriverSQLException("Column index " + column + " is out of range (1 to " + columns.length + ").");
    }
    return columns[column - 1];
  }

  public int getColumnCount() throws SQLException {
    return columns.length;
  }

  public String getColumnName(int column) throws SQLException {
    return column(column).getName();
  }

  public String getColumnLabel(int column) throws SQLException {
    ColumnSchema c = column(column);
    // The label falls back to the name when no label is set, so the label is null only if the name
    // is too.
    return c.getLabel() == null ? c.getName() : c.getLabel();
  }

  public int getColumnType(int column) throws SQLException {
    return column(column).getSqlType();
  }

  public String getColumnTypeName(int column) throws SQLException {
    ColumnSchema c = column(column);
    // An explicit type name on the schema wins. Otherwise the name is looked up from the numeric
    // SQL type, and a type the lookup rejects with OpException is reported as "OTHER" instead of
    // failing.
    if (c.getTypeName() != null) {
      return c.getTypeName();
    }
    try {
      return SqlTypeNames.getTypeName(c.getSqlType());
    } catch (OpException ex) {
      return "OTHER";
    }
  }

  public String getColumnClassName(int column) throws SQLException {
    return SqlTypeNames.getClassName(column(column).getSqlType());
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    return column(column).getSize();
  }

  public int getPrecision(int column) throws SQLException {
    return column(column).getPrecision();
  }

  public int getScale(int column) throws SQLException {
    return column(column).getScale();
  }

  public int isNullable(int column) throws SQLException {
    // The boolean maps onto the two definite JDBC constants, so columnNullableUnknown is never
    // returned.
    return column(column).isNullable() ? columnNullable : columnNoNulls;
  }

  public String getTableName(int column) throws SQLException {
    // A missing table name goes through defaultIfNull with an empty default. The schema and
    // catalog getters below do the same.
    return ExceptionFormatter.defaultIfNull(column(column).getTable(), "");
  }

  public String getSchemaName(int column) throws SQLException {
    return ExceptionFormatter.defaultIfNull(column(column).getSchema(), "");
  }

  public String getCatalogName(int column) throws SQLException {
    return ExceptionFormatter.defaultIfNull(column(column).getCatalog(), "");
  }

  public boolean isSigned(int column) throws SQLException {
    // True only for the listed numeric types. Every other type, including vendor or unknown codes,
    // is reported unsigned.
    switch (column(column).getSqlType()) {
      case java.sql.Types.TINYINT:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.INTEGER:
      case java.sql.Types.BIGINT:
      case java.sql.Types.REAL:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DOUBLE:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL:
        return true;
      default:
        return false;
    }
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return column(column).isCaseSensitive();
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    return column(column).isAutoIncrement();
  }

  public boolean isSearchable(int column) throws SQLException {
    // The call is made only to validate the index; the answer does not depend on the column. The
    // same applies to the fixed answers below.
    column(column);
    return true;
  }

  public boolean isCurrency(int column) throws SQLException {
    column(column);
    return false;
  }

  public boolean isReadOnly(int column) throws SQLException {
    column(column);
    return true;
  }

  public boolean isWritable(int column) throws SQLException {
    column(column);
    return false;
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    column(column);
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can be unwrapped; there is no delegate to search.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new DriverSQLException("Not a wrapper for " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
