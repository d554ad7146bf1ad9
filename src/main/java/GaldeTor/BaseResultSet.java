package GaldeTor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.Map;

/**
 * Base of the driver's result set: a forward-only, read-only cursor over a QueryResult, with the
 * typed getters converting each value from what the provider returned.
 */
public abstract class BaseResultSet implements ResultSet {
  protected QueryResult result;
  protected BaseConnection connection;
  private BaseStatement statement;
  private ColumnSchema[] columns;
  private int maxRows;
  private int row;
  private boolean done;
  private boolean closed;
  private boolean wasNull;
  private int fetchSize;

  public BaseResultSet(QueryResult result, BaseConnection connection) throws SQLException {
    this.result = result;
    this.connection = connection;
  }

  /**
   * The statement that made this result set; at most maxRows rows are read when maxRows > 0.
   */
  void setStatement(BaseStatement statement, int maxRows) {
    this.statement = statement;
    this.maxRows = maxRows;
  }

  /**
   * The error of a JDBC method the driver does not support, naming the calling method.
   */
  protected static SQLFeatureNotSupportedException unsupported() {
    return new SQLFeatureNotSupportedException(StackWalker.getInstance().walk(s -> s.skip(1).findFirst().get().getMethodName()) + " is not supported.");
  }

  private static SQLException error(Exception ex) {
    return ex instanceof SQLException ? (SQLException) ex : new DriverSQLException(ExceptionText.getText(ex));
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new DriverSQLException("The result set is closed.");
    }
  }

  protected ColumnSchema[] getColumns() throws SQLException {
    if (columns == null) {
      try {
        columns = result.getColumns();
      } catch (Exception ex) {
        throw error(ex);
      }
    }
    return columns;
  }

  public boolean next() throws SQLException {
    checkOpen();
    if (done) {
      return false;
    }
    try {
      if ((maxRows > 0 && row >= maxRows) || !result.next()) {
        done = true;
        return false;
      }
    } catch (Exception ex) {
      throw error(ex);
    }
    row++;
    return true;
  }

  public void close() throws SQLException {
    if (closed) {
      return;
    }
    closed = true;
    try {
      result.close();
    } catch (Exception ex) {
      throw error(ex);
    } finally {
      if (statement != null) {
        statement.resultSetClosed(this);
      }
    }
  }

  public boolean isClosed() throws SQLException {
    return closed;
  }

  public int findColumn(String columnLabel) throws SQLException {
    checkOpen();
    ColumnSchema[] cols = getColumns();
    for (int i = 0; i < cols.length; i++) {
      if (columnLabel.equalsIgnoreCase(cols[i].getLabel())) {
        return i + 1;
      }
    }
    for (int i = 0; i < cols.length; i++) {
      if (columnLabel.equalsIgnoreCase(cols[i].getName())) {
        return i + 1;
      }
    }
    throw new DriverSQLException("Column '" + columnLabel + "' not found.");
  }

  /**
   * The current row's value of the 1-based column, as the provider returned it.
   */
  protected Object value(int columnIndex) throws SQLException {
    checkOpen();
    if (row == 0 || done) {
      throw new DriverSQLException("The result set is not on a row.");
    }
    if (columnIndex < 1 || columnIndex > getColumns().length) {
      throw new DriverSQLException("Column index " + columnIndex + " is out of range (1 to " + getColumns().length + ").");
    }
    try {
      Object v = result.getValue(columnIndex - 1);
      wasNull = v == null;
      return v;
    } catch (Exception ex) {
      throw error(ex);
    }
  }

  public boolean wasNull() throws SQLException {
    return wasNull;
  }

  public Object getObject(int columnIndex) throws SQLException {
    return value(columnIndex);
  }

  public String getString(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v instanceof byte[]) {
      return HexFormat.of().formatHex((byte[]) v);
    }
    if (v instanceof java.util.Date && !(v instanceof Date || v instanceof Time || v instanceof Timestamp)) {
      return new Timestamp(((java.util.Date) v).getTime()).toString();
    }
    return v == null ? null : v.toString();
  }

  private Number number(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return 0;
    }
    if (v instanceof Number) {
      return (Number) v;
    }
    if (v instanceof Boolean) {
      return ((Boolean) v) ? 1 : 0;
    }
    try {
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException ex) {
      throw new DriverSQLException("The value '" + v + "' of column " + columnIndex + " is not a number.");
    }
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    return ExceptionFormatter.parseBoolean(v == null ? null : v.toString(), false);
  }

  public byte getByte(int columnIndex) throws SQLException {
    return number(columnIndex).byteValue();
  }

  public short getShort(int columnIndex) throws SQLException {
    return number(columnIndex).shortValue();
  }

  public int getInt(int columnIndex) throws SQLException {
    return number(columnIndex).intValue();
  }

  public long getLong(int columnIndex) throws SQLException {
    return number(columnIndex).longValue();
  }

  public float getFloat(int columnIndex) throws SQLException {
    return number(columnIndex).floatValue();
  }

  public double getDouble(int columnIndex) throws SQLException {
    return number(columnIndex).doubleValue();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    Number n = number(columnIndex);
    if (wasNull) {
      return null;
    }
    return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(columnIndex);
    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null || v instanceof byte[]) {
      return (byte[]) v;
    }
    return v.toString().getBytes(StandardCharsets.UTF_8);
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null || v instanceof Timestamp) {
      return (Timestamp) v;
    }
    if (v instanceof java.util.Date) {
      return new Timestamp(((java.util.Date) v).getTime());
    }
    if (v instanceof Number) {
      return new Timestamp(((Number) v).longValue());
    }
    if (v instanceof Instant) {
      return Timestamp.from((Instant) v);
    }
    if (v instanceof LocalDateTime) {
      return Timestamp.valueOf((LocalDateTime) v);
    }
    String s = v.toString().trim();
    try {
      if (s.length() == 10) {
        return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
      }
      if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:?\\d\\d$")) {
        return Timestamp.from(java.time.OffsetDateTime.parse(s).toInstant());
      }
      return Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
    } catch (Exception ex) {
      throw new DriverSQLException("The value '" + s + "' of column " + columnIndex + " is not a date.");
    }
  }

  public Date getDate(int columnIndex) throws SQLException {
    Timestamp t = getTimestamp(columnIndex);
    return t == null ? null : new Date(t.getTime());
  }

  public Time getTime(int columnIndex) throws SQLException {
    Timestamp t = getTimestamp(columnIndex);
    return t == null ? null : new Time(t.getTime());
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    return getDate(columnIndex);
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    return getTime(columnIndex);
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    return getTimestamp(columnIndex);
  }

  public String getNString(int columnIndex) throws SQLException {
    return getString(columnIndex);
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    String s = getString(columnIndex);
    return s == null ? null : new StringReader(s);
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return getCharacterStream(columnIndex);
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    byte[] b = getBytes(columnIndex);
    return b == null ? null : new ByteArrayInputStream(b);
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    String s = getString(columnIndex);
    return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
  }

  @SuppressWarnings("unchecked")
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    Object v;
    if (type == String.class) {
      v = getString(columnIndex);
    } else if (type == Integer.class) {
      v = getInt(columnIndex);
    } else if (type == Long.class) {
      v = getLong(columnIndex);
    } else if (type == Double.class) {
      v = getDouble(columnIndex);
    } else if (type == Float.class) {
      v = getFloat(columnIndex);
    } else if (type == Short.class) {
      v = getShort(columnIndex);
    } else if (type == Byte.class) {
      v = getByte(columnIndex);
    } else if (type == Boolean.class) {
      v = getBoolean(columnIndex);
    } else if (type == BigDecimal.class) {
      v = getBigDecimal(columnIndex);
    } else if (type == Timestamp.class) {
      v = getTimestamp(columnIndex);
    } else if (type == Date.class) {
      v = getDate(columnIndex);
    } else if (type == Time.class) {
      v = getTime(columnIndex);
    } else if (type == byte[].class) {
      v = getBytes(columnIndex);
    } else {
      v = value(columnIndex);
      if (v != null && !type.isInstance(v)) {
        throw new DriverSQLException("The value of column " + columnIndex + " is not a " + type.getName() + ".");
      }
    }
    return wasNull ? null : (T) v;
  }

  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    return getObject(columnIndex);
  }

  public int getRow() throws SQLException {
    checkOpen();
    return done ? 0 : row;
  }

  public boolean isBeforeFirst() throws SQLException {
    checkOpen();
    return row == 0 && !done;
  }

  public boolean isAfterLast() throws SQLException {
    checkOpen();
    return done && row > 0;
  }

  public boolean isFirst() throws SQLException {
    checkOpen();
    return row == 1 && !done;
  }

  public Statement getStatement() throws SQLException {
    return statement;
  }

  public int getType() throws SQLException {
    return TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() throws SQLException {
    return CONCUR_READ_ONLY;
  }

  public int getHoldability() throws SQLException {
    return CLOSE_CURSORS_AT_COMMIT;
  }

  public int getFetchDirection() throws SQLException {
    return FETCH_FORWARD;
  }

  public void setFetchDirection(int direction) throws SQLException {
    if (direction != FETCH_FORWARD) {
      throw new DriverSQLException("The result set is forward only.");
    }
  }

  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  public void setFetchSize(int rows) throws SQLException {
    if (rows < 0) {
      throw new DriverSQLException("The fetch size must not be negative.");
    }
    fetchSize = rows;
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void clearWarnings() throws SQLException {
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

  public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
  public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
  public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
  public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
  public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
  public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
  public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
  public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
  public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
  public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
  public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
  public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
  public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
  public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
  public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
  public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
  public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
  public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
  public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
  public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
  public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
  public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
  public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
  public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
  public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
  public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
  public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
  public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
  public boolean isLast() throws SQLException { throw unsupported(); }
  public boolean previous() throws SQLException { throw unsupported(); }
  public boolean first() throws SQLException { throw unsupported(); }
  public boolean last() throws SQLException { throw unsupported(); }
  public boolean absolute(int row) throws SQLException { throw unsupported(); }
  public boolean relative(int rows) throws SQLException { throw unsupported(); }
  public void beforeFirst() throws SQLException { throw unsupported(); }
  public void afterLast() throws SQLException { throw unsupported(); }
  public String getCursorName() throws SQLException { throw unsupported(); }
  public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
  public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
  public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
  public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
  public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
  public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
  public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
  public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
  public boolean rowUpdated() throws SQLException { throw unsupported(); }
  public boolean rowInserted() throws SQLException { throw unsupported(); }
  public boolean rowDeleted() throws SQLException { throw unsupported(); }
  public void insertRow() throws SQLException { throw unsupported(); }
  public void updateRow() throws SQLException { throw unsupported(); }
  public void deleteRow() throws SQLException { throw unsupported(); }
  public void refreshRow() throws SQLException { throw unsupported(); }
  public void cancelRowUpdates() throws SQLException { throw unsupported(); }
  public void moveToInsertRow() throws SQLException { throw unsupported(); }
  public void moveToCurrentRow() throws SQLException { throw unsupported(); }
  public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
  public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
  public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
  public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
  public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
  public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
  public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
  public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
  public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
  public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
  public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
  public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
  public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
  public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(String columnLabel, NClob x) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(int columnIndex, NClob x) throws SQLException { throw unsupported(); }
  public void updateNString(String columnLabel, String x) throws SQLException { throw unsupported(); }
  public void updateNString(int columnIndex, String x) throws SQLException { throw unsupported(); }
  public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
  public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
  public void updateObject(String columnLabel, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
  public void updateObject(int columnIndex, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
  public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
  public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
  public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
  public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
  public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
  public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
  public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
  public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
  public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
}
