/*
 * Plain statement type for this driver; all behavior is inherited from the base statement.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BaseConnection;
import GaldeTor.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class MongoDBStatement extends BaseStatement implements Statement {
	public MongoDBStatement(BaseConnection conn) throws SQLException {
		super(conn);
	}
}
