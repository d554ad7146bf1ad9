/*
 * Result set that builds its metadata on first request through the connection's class factory and
 * caches it for later calls.
 */
package cdata.jdbc.mongodb;

import GaldeTor.DriverSQLException;
import GaldeTor.BaseConnection;
import GaldeTor.BaseResultSet;
import GaldeTor.ExceptionText;
import GaldeTor.QueryResult;
import GaldeTor.AbstractQueryBase;
import GaldeTor.ExecutedQueryResult;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MongoDBResultSet extends BaseResultSet implements ResultSet {

	private ResultSetMetaData metaData;

	MongoDBResultSet(QueryResult result, BaseConnection conn) throws SQLException {
		super(result, conn);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		if (metaData == null) {
			try {
				AbstractQueryBase query = null;
				// Only executed query results carry their query; for any other result, null is
				// passed as the query.
				if (result instanceof ExecutedQueryResult) {
					query = ((ExecutedQueryResult) result).getQuery();
				}
				metaData = connection.createClassFactory().createResultSetMetaData(connection, result.getColumns(), query);
			} catch (Exception e) {
				throw new DriverSQLException(ExceptionText.getText(e));
			}
		}
		return metaData;
	}
}
