package GaldeTor;

import java.sql.Connection;

/**
 * A JDBC connection that NativeResultSet reads rows from; the driver's BaseConnection is one.
 */
public interface DataConnection extends Connection {
}
