/*
 * Callable statement type for this driver; parsing and execution are inherited, and the
 * connection's prepareCall creates it through the class factory.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BaseConnection;
import GaldeTor.BaseCallableStatement;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class MongoDBCallableStatement extends BaseCallableStatement implements CallableStatement {
	public MongoDBCallableStatement(String sql, BaseConnection conn) throws SQLException {
		super(sql, conn);
	}
}
