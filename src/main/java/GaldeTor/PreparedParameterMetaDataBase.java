package GaldeTor;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Parameter metadata of a prepared statement: the statement knows only how many parameter markers
 * it has, so each is an input of type VARCHAR that may be null.
 */
public abstract class PreparedParameterMetaDataBase implements ParameterMetaData {
  private final int count;

  public PreparedParameterMetaDataBase(int count) {
    this.count = count;
  }

  private void check(int param) throws SQLException {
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
    return 0;
  }

  public int getScale(int param) throws SQLException {
    check(param);
    return 0;
  }

  public int getParameterType(int param) throws SQLException {
    check(param);
    return Types.VARCHAR;
  }

  public String getParameterTypeName(int param) throws SQLException {
    check(param);
    return "VARCHAR";
  }

  public String getParameterClassName(int param) throws SQLException {
    check(param);
    return "java.lang.String";
  }

  public int getParameterMode(int param) throws SQLException {
    check(param);
    return parameterModeIn;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new DriverSQLException("Not a wrapper for " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
