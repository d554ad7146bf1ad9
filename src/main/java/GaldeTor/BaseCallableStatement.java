/*
 * Extends the prepared statement with out-parameters addressed by position. Registration records a
 * Types code for each mark in outTypes. executeQuery then binds every registered mark that has no
 * value to a typed NULL, runs the request and keeps the parameter list as outputs, and getObject
 * and getString read values from that list. getParameterMetaData describes the marks from the
 * parsed procedure call, or else from what was registered and bound. Of the typed getters, only
 * getObject(int) and getString(int) work, and every by-name method throws, so a caller must
 * register, execute, then read, all by index.
 */
package GaldeTor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the driver's callable statement: a prepared statement whose marks may also be
 * registered as out-parameters. Its parameter metadata gives each mark's mode and type. After a
 * run, a procedure's outputs are read through the getters of the marks registered for them;
 * parameters are bound and read by position only.
 */
public abstract class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {
  /**
   * Maps the 1-based mark index to its registered Types code. Registering the same mark again
   * replaces the type, and nothing in this class ever removes an entry.
   */
  private final Map<Integer, Integer> outTypes = new HashMap<Integer, Integer>();
  /**
   * The parameter list of the last executeQuery that returned; null before the first one, so
   * getObject fails until a run completes.
   */
  private List<QueryParameter> outputs;
  /**
   * Set only by getObject, and through it by getString; the unsupported getters never change it.
   */
  private boolean wasNull;

  /**
   * The out-parameter map starts empty and outputs starts null, so no mark is an out-parameter
   * until it is registered.
   */
  public BaseCallableStatement(String sql, BaseConnection connection) throws SQLException {
    super(sql, connection);
  }

  /**
   * Indexes run from 1 to getMarkCount(): with three marks, index 0 or 4 throws with the message
   * "(1 to 3)". A registered mark may also be bound as an input, which makes it in/out in the
   * per-mark metadata.
   */
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    checkOpen();
    if (parameterIndex < 1 || parameterIndex > getMarkCount()) {
      throw new DriverSQLException("Parameter index " + parameterIndex + " is out of range (1 to " + getMarkCount() + ").");
    }
    outTypes.put(parameterIndex, sqlType);
  }

  /**
   * The scale is ignored; only the type code is recorded.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * The type name is ignored; only the type code is recorded.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * For a procedure call, each mark is the op input it sets (text, in). Otherwise each mark is in
   * (a value bound), out (registered) or in/out (both); its type is the registered or bound one,
   * else VARCHAR.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException {
    checkOpen();
    // A statement that parses as a procedure call is described from its own parameter list, which
    // ignores registrations and bindings.
    ProcedureParameterList params = null;
    try {
      ProcedureCall call = ProcedureCall.parse(sql);
      params = (call == null) ? null : call.getParameters();
    } catch (OpException ex) {
      throw new DriverSQLException(ex.getMessage());
    }
    // A null from parse, or a call without a parameter list, falls through to the per-mark
    // description below.
    if (params != null) {
      return connection.createClassFactory().createCallableParameterMetaData(params);
    }
    // Each mark from 1 to getMarkCount() is described and named by its index as text.
    ProcedureParameterList list = new ProcedureParameterList();
    for (int i = 1; i <= getMarkCount(); i++) {
      Integer out = outTypes.get(i);
      Integer in = getBoundType(i);
      // Registration decides the mode first. A mark that is not registered is in, even when
      // nothing is bound to it; registered and unbound is out; registered and bound is in/out.
      // Example: mark 1 bound as INTEGER, mark 2 registered as VARCHAR, mark 3 bound as INTEGER
      // and registered as BIGINT give in INTEGER, out VARCHAR and in/out BIGINT.
      int mode = out == null ? ParameterMetaData.parameterModeIn : in == null ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeInOut;
      // A registered type overrides the bound one; a mark with neither is VARCHAR.
      int type = out != null ? out : in != null ? in : Types.VARCHAR;
      list.add(String.valueOf(i), mode, type);
    }
    // The connection's class factory builds the ParameterMetaData from the list in both branches.
    return connection.createClassFactory().createCallableParameterMetaData(list);
  }

  /**
   * Runs the statement; a mark registered only as an out-parameter sends NULL, and receives the
   * procedure's output.
   */
  public ResultSet executeQuery() throws SQLException {
    // Every registered mark without a bound value is bound to NULL with its registered type before
    // the parameter list is taken, so the list taken next includes it. HashMap order does not
    // matter because each mark is filled on its own.
    for (Map.Entry<Integer, Integer> out : outTypes.entrySet()) {
      if (getBoundType(out.getKey()) == null) {
        set(out.getKey(), null, out.getValue());
      }
    }
    List<QueryParameter> params = getParameters();
    ResultSet rs = executeRequest(sql, params);
    // outputs is replaced only after executeRequest returns; if it throws, the previous run's
    // outputs stay readable.
    outputs = params;
    return rs;
  }

  /**
   * Returns the value that the last run's parameter list holds for the mark; the type registered
   * for the mark is not applied to the value.
   */
  public Object getObject(int parameterIndex) throws SQLException {
    checkOpen();
    // Only registered marks of a completed run can be read; binding a mark without registering it
    // does not make it readable.
    if (outputs == null || !outTypes.containsKey(parameterIndex)) {
      throw new DriverSQLException("Parameter " + parameterIndex + " is not an out-parameter of a run.");
    }
    // outputs is a 0-based list, so mark 1 is entry 0.
    Object value = outputs.get(parameterIndex - 1).getValue();
    wasNull = value == null;
    return value;
  }

  public String getString(int parameterIndex) throws SQLException {
    // Goes through getObject, so the same checks apply and wasNull is updated. A non-null value is
    // rendered with toString, so an Integer 42 gives "42".
    Object value = getObject(parameterIndex);
    return value == null ? null : value.toString();
  }

  public boolean wasNull() throws SQLException {
    // Reflects the last getObject or getString call; false before any read.
    return wasNull;
  }

  /**
   * Every other getter by index throws the exception unsupported() builds, without an open check
   * and without touching wasNull.
   */
  public Array getArray(int parameterIndex) throws SQLException { throw unsupported(); }
  public BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException { throw unsupported(); }
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw unsupported(); }
  public Blob getBlob(int parameterIndex) throws SQLException { throw unsupported(); }
  public boolean getBoolean(int parameterIndex) throws SQLException { throw unsupported(); }
  public byte getByte(int parameterIndex) throws SQLException { throw unsupported(); }
  public byte[] getBytes(int parameterIndex) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
  public Clob getClob(int parameterIndex) throws SQLException { throw unsupported(); }
  public Date getDate(int parameterIndex, Calendar x) throws SQLException { throw unsupported(); }
  public Date getDate(int parameterIndex) throws SQLException { throw unsupported(); }
  public double getDouble(int parameterIndex) throws SQLException { throw unsupported(); }
  public float getFloat(int parameterIndex) throws SQLException { throw unsupported(); }
  public int getInt(int parameterIndex) throws SQLException { throw unsupported(); }
  public long getLong(int parameterIndex) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
  public NClob getNClob(int parameterIndex) throws SQLException { throw unsupported(); }
  public String getNString(int parameterIndex) throws SQLException { throw unsupported(); }
  public <T> T getObject(int parameterIndex, Class<T> x) throws SQLException { throw unsupported(); }
  public Object getObject(int parameterIndex, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public Ref getRef(int parameterIndex) throws SQLException { throw unsupported(); }
  public RowId getRowId(int parameterIndex) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw unsupported(); }
  public short getShort(int parameterIndex) throws SQLException { throw unsupported(); }
  public Time getTime(int parameterIndex, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(int parameterIndex) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(int parameterIndex, Calendar x) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw unsupported(); }
  public URL getURL(int parameterIndex) throws SQLException { throw unsupported(); }
  /**
   * Access by name is not offered: every getter that takes a parameter name throws, including
   * getObject(String) and getString(String).
   */
  public Array getArray(String parameterName) throws SQLException { throw unsupported(); }
  public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw unsupported(); }
  public Blob getBlob(String parameterName) throws SQLException { throw unsupported(); }
  public boolean getBoolean(String parameterName) throws SQLException { throw unsupported(); }
  public byte getByte(String parameterName) throws SQLException { throw unsupported(); }
  public byte[] getBytes(String parameterName) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
  public Clob getClob(String parameterName) throws SQLException { throw unsupported(); }
  public Date getDate(String parameterName, Calendar x) throws SQLException { throw unsupported(); }
  public Date getDate(String parameterName) throws SQLException { throw unsupported(); }
  public double getDouble(String parameterName) throws SQLException { throw unsupported(); }
  public float getFloat(String parameterName) throws SQLException { throw unsupported(); }
  public int getInt(String parameterName) throws SQLException { throw unsupported(); }
  public long getLong(String parameterName) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
  public NClob getNClob(String parameterName) throws SQLException { throw unsupported(); }
  public String getNString(String parameterName) throws SQLException { throw unsupported(); }
  public <T> T getObject(String parameterName, Class<T> x) throws SQLException { throw unsupported(); }
  public Object getObject(String parameterName, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public Object getObject(String parameterName) throws SQLException { throw unsupported(); }
  public Ref getRef(String parameterName) throws SQLException { throw unsupported(); }
  public RowId getRowId(String parameterName) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(String parameterName) throws SQLException { throw unsupported(); }
  public short getShort(String parameterName) throws SQLException { throw unsupported(); }
  public String getString(String parameterName) throws SQLException { throw unsupported(); }
  public Time getTime(String parameterName, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(String parameterName) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(String parameterName, Calendar x) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(String parameterName) throws SQLException { throw unsupported(); }
  public URL getURL(String parameterName) throws SQLException { throw unsupported(); }
  /**
   * Out-parameters can be registered by index only; the named forms throw.
   */
  public void registerOutParameter(String parameterName, int x, String y) throws SQLException { throw unsupported(); }
  public void registerOutParameter(String parameterName, int x, int y) throws SQLException { throw unsupported(); }
  public void registerOutParameter(String parameterName, int x) throws SQLException { throw unsupported(); }
  /**
   * The named setters all throw as well, so inputs too are bound by index only.
   */
  public void setAsciiStream(String parameterName, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void setAsciiStream(String parameterName, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String parameterName, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String parameterName, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
  public void setBlob(String parameterName, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setBlob(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
  public void setBlob(String parameterName, Blob x) throws SQLException { throw unsupported(); }
  public void setBoolean(String parameterName, boolean x) throws SQLException { throw unsupported(); }
  public void setByte(String parameterName, byte x) throws SQLException { throw unsupported(); }
  public void setBytes(String parameterName, byte[] x) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String parameterName, Reader x, int y) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String parameterName, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String parameterName, Reader x) throws SQLException { throw unsupported(); }
  public void setClob(String parameterName, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setClob(String parameterName, Reader x) throws SQLException { throw unsupported(); }
  public void setClob(String parameterName, Clob x) throws SQLException { throw unsupported(); }
  public void setDate(String parameterName, Date x, Calendar y) throws SQLException { throw unsupported(); }
  public void setDate(String parameterName, Date x) throws SQLException { throw unsupported(); }
  public void setDouble(String parameterName, double x) throws SQLException { throw unsupported(); }
  public void setFloat(String parameterName, float x) throws SQLException { throw unsupported(); }
  public void setInt(String parameterName, int x) throws SQLException { throw unsupported(); }
  public void setLong(String parameterName, long x) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(String parameterName, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(String parameterName, Reader x) throws SQLException { throw unsupported(); }
  public void setNClob(String parameterName, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setNClob(String parameterName, Reader x) throws SQLException { throw unsupported(); }
  public void setNClob(String parameterName, NClob x) throws SQLException { throw unsupported(); }
  public void setNString(String parameterName, String x) throws SQLException { throw unsupported(); }
  public void setNull(String parameterName, int x, String y) throws SQLException { throw unsupported(); }
  public void setNull(String parameterName, int x) throws SQLException { throw unsupported(); }
  public void setObject(String parameterName, Object x, int y, int z) throws SQLException { throw unsupported(); }
  public void setObject(String parameterName, Object x, int y) throws SQLException { throw unsupported(); }
  public void setObject(String parameterName, Object x) throws SQLException { throw unsupported(); }
  public void setRowId(String parameterName, RowId x) throws SQLException { throw unsupported(); }
  public void setSQLXML(String parameterName, SQLXML x) throws SQLException { throw unsupported(); }
  public void setShort(String parameterName, short x) throws SQLException { throw unsupported(); }
  public void setString(String parameterName, String x) throws SQLException { throw unsupported(); }
  public void setTime(String parameterName, Time x, Calendar y) throws SQLException { throw unsupported(); }
  public void setTime(String parameterName, Time x) throws SQLException { throw unsupported(); }
  public void setTimestamp(String parameterName, Timestamp x, Calendar y) throws SQLException { throw unsupported(); }
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw unsupported(); }
  public void setURL(String parameterName, URL x) throws SQLException { throw unsupported(); }
}
