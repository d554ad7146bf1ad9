/*
 * Connection for the driver. It hands out statements through its class factory, first checking
 * that it is open and running a runtime key check, and it keeps all state in the shared session
 * object. The same object can also run as a privileged action that gets a Kerberos token and
 * stores it in the session. On close, it either returns the session to the driver's pool or closes
 * it, depending on the useconnectionpooling property.
 */
package cdata.jdbc.mongodb;

import GaldeTor.DriverSQLException;
import GaldeTor.FunctionRegistry;
import GaldeTor.BaseConnection;
import GaldeTor.ExceptionText;
import GaldeTor.StatementFactory;
import GaldeTor.DriverLog;
import GaldeTor.ExceptionFormatter;
import GaldeTor.UserFunction;
import GaldeTor.ConnectionSession;
import GaldeTor.LicenseManager;

import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class MongoDBConnection extends BaseConnection implements PrivilegedExceptionAction<Boolean>, Connection {

  public MongoDBConnection(ConnectionSession session) {
    super(session);
  }

  @Override
  public StatementFactory createClassFactory() {
    return new MongoDBJDBCClassFactory();
  }

  /**
   * Any registration failure is rethrown as an SQLException carrying the text ExceptionText
   * builds, so callers deal with only one exception type.
   */
  public static void registerFunction(UserFunction func) throws SQLException {
    try {
      FunctionRegistry.register(func);
    } catch (Exception ex) {
      throw new DriverSQLException(ExceptionText.getText(ex));
    }
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The three options are checked here only; they are not passed on to the factory.
    checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
    // Each statement-creating method runs this same key check with the session's rtk property
    // before anything is built.
    LicenseManager.checkRuntimeKey(15, getClass(), session.getProperty("rtk"), new int[1]);
    return createClassFactory().createStatement(this);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    checkOpen();
    LicenseManager.checkRuntimeKey(15, getClass(), session.getProperty("rtk"), new int[1]);
    // The full SQL text goes into the session log, so logging at this level records query
    // contents.
    session.log("PrepareStatement: [" + sql + "]", 5);
    return createClassFactory().createPreparedStatement(sql, this);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    checkOpen();
    LicenseManager.checkRuntimeKey(15, getClass(), session.getProperty("rtk"), new int[1]);
    session.log("PrepareCall: [" + sql + "]", 5);
    return createClassFactory().createCallableStatement(sql, this);
  }

  @Override
  public Boolean run() throws Exception {
    GSSContext context = null;
    try {
      String kerberosSpn = ExceptionFormatter.defaultIfNull(session.getProperty("kerberosspn"), "");
      GSSManager gssManager = GSSManager.getInstance();
      // The name and the context both use the SPNEGO mechanism OID, and the name is of the
      // host-based service type.
      GSSName name = gssManager.createName("HTTP@" + kerberosSpn, GSSName.NT_HOSTBASED_SERVICE, new Oid("1.3.6.1.5.5.2"));
      context = gssManager.createContext(name, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      context.requestMutualAuth(true);
      context.requestConf(true);
      context.requestInteg(true);
      context.requestReplayDet(true);
      context.requestSequenceDet(true);

      // An empty input token starts the exchange; only this first token is kept, and the context
      // does not outlive this method.
      byte[] token = context.initSecContext(new byte[]{}, 0, 0);
      session.setProperty("kerberostoken", ExceptionFormatter.toBase64(token));
      DriverLog.forFile(session.getProperty("logfile")).log(3, "Successfully obtained Kerberos Token. KerberosSPN=" + kerberosSpn);
      return true;
    } catch (Exception e) {
      DriverLog.forFile(session.getProperty("logfile")).log(0, e.getMessage());
      throw e;
    } finally {
      if (context != null) {
        context.dispose();
      }
    }
  }
  /**
   * Fails first if the connection is closed, then delegates the check to the session.
   */
  public void testConnection() throws Exception {
    checkOpen();
    session.testConnection();
  }

  /**
   * The change applies to the shared session, so every statement of this connection sees it.
   */
  public void setConnectionProperty(String name, Object value) {
    session.setProperty(name, value);
  }

  @Override
  public void close() throws SQLException {
    // Closing an already closed connection does nothing.
    if (isClosed()) {
      return;
    }
    try {
      // With pooling on, the session goes to MongoDBDriver.pool instead of being closed; a failure
      // on either path becomes an SQLException that carries only the message.
      if (ExceptionFormatter.parseBoolean(session.getProperty("useconnectionpooling"), false)) {
        MongoDBDriver.pool.release(session);
        // The session is the pool's now, and the next connection's: this one is closed.
        session = null;
      } else {
        session.close();
      }
    } catch (Exception ex) {
      throw new DriverSQLException(ex.getMessage());
    }
  }
}
