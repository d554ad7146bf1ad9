/*
 * Maps each JDBC object that the base classes need onto its driver-specific subclass. The
 * connection and the result set call it instead of using constructors directly, so a subclass is
 * swapped here. Each method constructs the matching type and passes its arguments straight
 * through.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BaseConnection;
import GaldeTor.QueryResult;
import GaldeTor.StatementFactory;
import GaldeTor.ProcedureParameterList;
import GaldeTor.AbstractQueryBase;
import GaldeTor.ColumnSchema;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class MongoDBJDBCClassFactory implements StatementFactory {

  public Statement createStatement(BaseConnection conn) throws SQLException {
    return new MongoDBStatement(conn);
  }

  public PreparedStatement createPreparedStatement(String sql, BaseConnection conn) throws SQLException {
    return new MongoDBPreparedStatement(sql, conn);
  }

  public ResultSet createResultSet(QueryResult result, BaseConnection conn) throws SQLException {
    return new MongoDBResultSet(result, conn);
  }

  public CallableStatement createCallableStatement(String sql, BaseConnection conn) throws SQLException {
    return new MongoDBCallableStatement(sql, conn);
  }

  public DatabaseMetaData createDatabaseMetaData(BaseConnection conn) throws SQLException {
    return new MongoDBDatabaseMetaData(conn);
  }

  /**
   * Called lazily by MongoDBResultSet.getMetaData, with query null when the result did not come
   * from an executed query.
   */
  public ResultSetMetaData createResultSetMetaData(BaseConnection conn, ColumnSchema[] cols, AbstractQueryBase query) throws SQLException {
    return new MongoDBResultSetMetaData(conn, cols, query);
  }

  public ParameterMetaData createPreparedParameterMetaData(int paramCount) throws SQLException {
    return new MongoDBPreparedParameterMetaData(paramCount);
  }

  public ParameterMetaData createCallableParameterMetaData(ProcedureParameterList parameters) throws SQLException {
    return new MongoDBCallableParameterMetaData(parameters);
  }
}
