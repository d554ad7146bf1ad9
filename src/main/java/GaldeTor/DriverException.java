/*
 * SQLException subtype for failures while the driver connects.
 */
package GaldeTor;

/**
 * An SQLException raised while the driver connects.
 */
public class DriverException extends DriverSQLException {
  public DriverException(String message) {
    super(message);
  }
}
