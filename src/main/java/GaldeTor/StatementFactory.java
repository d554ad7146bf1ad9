/*
 * Contract for building the JDBC objects of a connection: plain, prepared and callable statements,
 * database and result-set metadata, result sets from query results, and parameter metadata. Every
 * method may throw SQLException.
 */
package GaldeTor;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public interface StatementFactory
{
	Statement createStatement(BaseConnection conn) throws java.sql.SQLException;
	PreparedStatement createPreparedStatement(String sql, BaseConnection conn) throws java.sql.SQLException;
	CallableStatement createCallableStatement(String sql, BaseConnection conn) throws java.sql.SQLException;
	DatabaseMetaData createDatabaseMetaData(BaseConnection conn) throws java.sql.SQLException;
	ResultSetMetaData createResultSetMetaData(BaseConnection conn, ColumnSchema[] columns,
			AbstractQueryBase query) throws java.sql.SQLException;
	ResultSet createResultSet(QueryResult result, BaseConnection conn) throws java.sql.SQLException;
	/**
	 * Prepared-statement metadata is built from a parameter count alone, while callable metadata
	 * takes the procedure's parameter list.
	 */
	ParameterMetaData createPreparedParameterMetaData(int parameterCount) throws java.sql.SQLException;
	ParameterMetaData createCallableParameterMetaData(ProcedureParameterList parameters) throws java.sql.SQLException;
}
