/*
 * Empty abstract base shared by the driver classes.
 */
package GaldeTor;

/**
 * Base of the JDBC driver classes. It carries no member of its own.
 */
public abstract class DriverBase {
  public DriverBase() {
  }
}
