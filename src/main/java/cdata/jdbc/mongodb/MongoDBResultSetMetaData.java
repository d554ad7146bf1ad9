/*
 * Result set metadata built from the column schemas and the query, if there is one; the
 * constructor is package-private, so only this package's factory creates it.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BaseResultSetMetaData;
import GaldeTor.BaseConnection;
import GaldeTor.AbstractQueryBase;
import GaldeTor.ColumnSchema;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class MongoDBResultSetMetaData extends BaseResultSetMetaData implements ResultSetMetaData {

  MongoDBResultSetMetaData(BaseConnection conn, ColumnSchema[] columns, AbstractQueryBase query) throws SQLException {
    super(conn, columns, query);
  }

}
