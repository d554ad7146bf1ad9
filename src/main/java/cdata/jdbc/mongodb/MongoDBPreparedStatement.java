/*
 * Prepared statement type for this driver, created by the connection through the factory; parsing
 * and execution are inherited.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BasePreparedStatement;
import GaldeTor.BaseConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MongoDBPreparedStatement extends BasePreparedStatement implements PreparedStatement {
	public MongoDBPreparedStatement(String sql, BaseConnection conn) throws SQLException {
		super(sql, conn);
	}
}
