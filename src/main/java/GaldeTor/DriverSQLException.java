/*
 * SQLException that carries only a message, used as the driver's JDBC error type.
 */
package GaldeTor;

import java.sql.SQLException;

/**
 * An SQLException raised by the driver's JDBC classes, with a plain message.
 */
public class DriverSQLException extends SQLException {
  public DriverSQLException(String message) {
    super(message);
  }
}
