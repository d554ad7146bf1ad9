/*
 * Gives the default size, precision and scale for a few java.sql.Types codes. Only text and binary
 * columns take their size from the given length.
 */
package GaldeTor;

import java.sql.Types;

/**
 * The default size, precision and scale of a column of an SQL type.
 */
public class TypeDefaults {

  /**
   * {size, precision, scale} for the java.sql.Types code; the length given as text, when there is
   * one, sets the size of text and binary columns.
   */
  public static int[] lookup(int sqlType, String typeName, String length) throws OpException {
    // ExceptionFormatter.toInt is given 2000 as its default, so a missing length can still give
    // 2000. Numeric, boolean and timestamp columns ignore it.
    int size = ExceptionFormatter.toInt(length, 2000);
    switch (sqlType) {
      case Types.INTEGER:
        return new int[] { 10, 10, 0 };
      case Types.BIGINT:
        return new int[] { 19, 19, 0 };
      case Types.DOUBLE:
        return new int[] { 15, 15, 0 };
      case Types.BOOLEAN:
        return new int[] { 1, 1, 0 };
      case Types.TIMESTAMP:
        return new int[] { 23, 23, 3 };
      case Types.VARCHAR:
      case Types.BINARY:
        // Example: VARCHAR with the length "50" gives {50, 50, 0}.
        return new int[] { size, size, 0 };
      default:
        // Any type not listed, such as Types.DATE, throws rather than guessing.
        throw new OpException("TypeDefaults", "No defaults for the SQL type " + sqlType + ".");
    }
  }
}
