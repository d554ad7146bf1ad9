/*
 * Reports fixed product and driver version values; everything else in DatabaseMetaData comes from
 * the base class.
 */
package cdata.jdbc.mongodb;

import GaldeTor.BaseConnection;
import GaldeTor.BaseDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MongoDBDatabaseMetaData extends BaseDatabaseMetaData implements DatabaseMetaData {

  public MongoDBDatabaseMetaData(BaseConnection conn) {
    super(conn);
  }

  @Override
  public String getDatabaseProductName() throws SQLException {
    return "Acme JDBC Driver for MongoDB 2017";
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    // Gives 17.0.6432, the same build number MongoDBDriverMain prints for its build option.
    return "17" + "." + "0" + "." + "6432";
  }

  @Override
  public int getDriverMajorVersion() {
    return 17;
  }

  @Override
  public int getDriverMinorVersion() {
    return 0;
  }

  @Override
  public String getDriverVersion() throws SQLException {
    return "17" + "." + "0";
  }

}
