package GaldeTor;

/// <summary>
/// Gathers information about the JdbcOdbc driver.
/// </summary>
class OdbcDriverInfo extends JdbcDriverInfo {

	/** The class name of the JDBC-ODBC bridge driver. */
	public static final String ODBC_DRIVER_CLASS = "sun.jdbc.odbc.JdbcOdbcDriver";

	/**
	 * Returns the class name of the driver.
	 * 
	 * @return The driver class name.
	 */
	@Override
	public String getDriverClassName() {
		// The JDBC-ODBC bridge driver class.
		return ODBC_DRIVER_CLASS;
	}

	/**
	 * Returns a new instance of the driver information object.
	 */
	@Override
	protected DriverInfo createInstance() {
		// Copies are of this class, so they report the same driver class name.
		return new OdbcDriverInfo();
	}
}
