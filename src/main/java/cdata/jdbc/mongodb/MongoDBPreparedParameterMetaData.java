/*
 * Parameter metadata for prepared statements, built from the parameter count alone; all behavior
 * is inherited.
 */
package cdata.jdbc.mongodb;

import GaldeTor.PreparedParameterMetaDataBase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class MongoDBPreparedParameterMetaData extends PreparedParameterMetaDataBase implements ParameterMetaData {

  public MongoDBPreparedParameterMetaData(int parametercount) throws SQLException {
    super(parametercount);
  }

}
