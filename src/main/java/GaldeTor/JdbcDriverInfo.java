/*
 * Abstract DriverInfo whose subclasses must name the JDBC driver class they describe.
 */
package GaldeTor;

/**
 * Information about a JDBC driver, named by its driver class.
 */
abstract class JdbcDriverInfo extends DriverInfo {
	public abstract String getDriverClassName();
}
