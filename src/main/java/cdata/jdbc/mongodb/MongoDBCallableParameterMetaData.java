/*
 * Parameter metadata for callable statements; all behavior is inherited and is built from the
 * procedure parameter list that the statement factory passes in.
 */
package cdata.jdbc.mongodb;

import GaldeTor.ProcedureParameterMetaData;
import GaldeTor.ProcedureParameterList;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class MongoDBCallableParameterMetaData extends ProcedureParameterMetaData implements ParameterMetaData {

  public MongoDBCallableParameterMetaData(ProcedureParameterList procedureParam) throws SQLException {
    super(procedureParam);
  }
}
