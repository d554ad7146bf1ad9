/*
 * Static lookups from a java.sql.Types code. getClassName maps families of codes onto the Java
 * class used for their values and falls back to java.lang.Object for any code it does not list.
 * getTypeName defers to JDBCType and turns an unknown code into an OpException.
 */
package GaldeTor;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * Names of the java.sql.Types codes: the JDBC type name and the Java class getObject returns.
 */
public class SqlTypeNames {

  public static String getClassName(int type) {
    switch (type) {
      case Types.BIT:
      case Types.BOOLEAN:
        return "java.lang.Boolean";
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return "java.lang.Integer";
      case Types.BIGINT:
        return "java.lang.Long";
      case Types.REAL:
        return "java.lang.Float";
      case Types.FLOAT:
      case Types.DOUBLE:
        return "java.lang.Double";
      case Types.NUMERIC:
      case Types.DECIMAL:
        return "java.math.BigDecimal";
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
        return "java.lang.String";
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        // "[B" is what Class.getName returns for byte[], so the result can be passed to
        // Class.forName.
        return "[B";
      case Types.DATE:
        return "java.sql.Date";
      case Types.TIME:
        return "java.sql.Time";
      case Types.TIMESTAMP:
        return "java.sql.Timestamp";
      default:
        return "java.lang.Object";
    }
  }

  public static String getTypeName(int type) throws OpException {
    try {
      // Types.VARCHAR gives "VARCHAR". JDBCType.valueOf throws IllegalArgumentException for a code
      // it does not define.
      return JDBCType.valueOf(type).getName();
    } catch (IllegalArgumentException ex) {
      throw new OpException("SqlTypeNames", "Unknown SQL type: " + type + ".");
    }
  }
}
