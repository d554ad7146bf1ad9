/*
 * Answers JDBC parameter metadata from a fixed marker count and a per-marker column array that
 * package code fills after construction. Every per-parameter method first checks the 1-based index
 * and then reads slot param - 1. A null slot yields VARCHAR with precision and scale 0. Mode is
 * always IN, nullability always parameterNullable, and isSigned always false.
 */
package GaldeTor;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Parameter metadata of a prepared statement: each parameter marker is an input that may be null,
 * of the type of the column it is compared with, else VARCHAR.
 */
public abstract class PreparedParameterMetaDataBase implements ParameterMetaData {
  private final int count;
  /** Per marker, the column the prepared statement found it compared with, or null. */
  final ColumnSchema[] columns;

  public PreparedParameterMetaDataBase(int count) {
    this.count = count;
    // All slots start null, so until a column is assigned every marker reports as VARCHAR.
    this.columns = new ColumnSchema[count];
  }

  private void check(int param) throws SQLException {
    // JDBC parameters count from 1: with count 2, indexes 1 and 2 pass, while 0 and 3 throw.
    if (param < 1 || param > count) {
      throw new DriverSQLException("Index [" + param + "] in the parameter metadata is out of range.");
    }
  }

  public int getParameterCount() throws SQLException {
    return count;
  }

  public int isNullable(int param) throws SQLException {
    check(param);
    return parameterNullable;
  }

  public boolean isSigned(int param) throws SQLException {
    check(param);
    return false;
  }

  public int getPrecision(int param) throws SQLException {
    check(param);
    return columns[param - 1] == null ? 0 : columns[param - 1].getPrecision();
  }

  public int getScale(int param) throws SQLException {
    check(param);
    return columns[param - 1] == null ? 0 : columns[param - 1].getScale();
  }

  public int getParameterType(int param) throws SQLException {
    check(param);
    return columns[param - 1] == null ? Types.VARCHAR : columns[param - 1].getSqlType();
  }

  public String getParameterTypeName(int param) throws SQLException {
    check(param);
    return columns[param - 1] == null ? "VARCHAR" : columns[param - 1].getTypeName();
  }

  public String getParameterClassName(int param) throws SQLException {
    check(param);
    // Goes through getParameterType, so the class name follows the column's SQL type, or VARCHAR
    // when there is no column.
    return SqlTypeNames.getClassName(getParameterType(param));
  }

  public int getParameterMode(int param) throws SQLException {
    check(param);
    return parameterModeIn;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Only this object itself can be unwrapped; nothing is delegated to another object.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new DriverSQLException("Not a wrapper for " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
