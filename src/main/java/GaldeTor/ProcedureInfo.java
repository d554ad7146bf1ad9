/*
 * Describes a procedure's parameters by 0-based index: their count, and each one's mode, name,
 * type code, precision, scale and nullability; every per-index lookup may throw OpException.
 */
package GaldeTor;

/**
 * The parameters of a procedure, 0-based. Modes are those of java.sql.ParameterMetaData
 * (1 in, 2 in/out, 4 out).
 */
public interface ProcedureInfo {
  int getParameterCount();

  int getParameterMode(int index) throws OpException;

  String getParameterName(int index) throws OpException;

  int getParameterType(int index) throws OpException;

  int getPrecision(int index) throws OpException;

  int getScale(int index) throws OpException;

  boolean isNullable(int index) throws OpException;
}
