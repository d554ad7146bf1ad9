/*
 * DataSource built on a driver URL: every getConnection call creates a new driver instance and
 * connects with the stored URL, optionally adding User and Password properties. It can be bound in
 * JNDI through a Reference that MongoDBDataSourceObjectFactory turns back into a data source with
 * the same URL.
 */
package cdata.jdbc.mongodb;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class MongoDBDataSource implements Referenceable, DataSource {
  private String url;

  private PrintWriter logWriter;

  /**
   * Class.forName loads and initializes the driver class before any connection is made; if it
   * fails, the error surfaces as an unchecked RuntimeException rather than an SQLException.
   */
  public MongoDBDataSource(String driverName, String url) {
    try {
      Class.forName(driverName);
      this.url = url;
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  public Connection getConnection() throws SQLException {
    return new MongoDBDriver().connect(this.url);
  }

  public Connection getConnection(String username, String password) throws SQLException {
    java.util.Properties credentials = new java.util.Properties();
    // Null credentials become empty strings, because Properties rejects null values.
    credentials.setProperty("User", username == null ? "" : username);
    credentials.setProperty("Password", password == null ? "" : password);
    return new MongoDBDriver().connect(this.url, credentials);
  }

  public PrintWriter getLogWriter() throws SQLException {
    return this.logWriter;
  }

  public void setLogWriter(PrintWriter logWriter) throws SQLException {
    this.logWriter = logWriter;
  }

  /**
   * The timeout is ignored, and getLoginTimeout always reports 0.
   */
  public void setLoginTimeout(int sec) throws SQLException {
  }

  public int getLoginTimeout() throws SQLException {
    return 0;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }

  /**
   * Unwraps only to types this object itself implements, and always returns this same object.
   */
  public <T> T unwrap(Class<T> clss) throws SQLException {
    if (!isWrapperFor(clss)) {
      throw new SQLException("Not a wrapper for " + clss.getName() + ".");
    }
    return ((T)this);
  }

  public boolean isWrapperFor(Class intrface) throws SQLException {
    return intrface.isInstance(this);
  }

  public Reference getReference() {
    return buildReference("cdata.jdbc.mongodb.MongoDBDataSource");
  }

  /**
   * The reference names the object factory and carries two string addresses, class and _url, which
   * are exactly what the factory reads back.
   */
  private Reference buildReference(String className) {
    Reference reference = new Reference(getClass().getName(), "cdata.jdbc.mongodb.MongoDBDataSourceObjectFactory", null);
    if (null != className) {
      reference.add(new StringRefAddr("class", className));
    }
    reference.add(new StringRefAddr("_url", this.url));
    return reference;
  }
}
