/*
 * Covers the driver's connection layer against an in-process server seeded with a test and a shop
 * database. The tests cover URL and property parsing, the licence gate on standard statement
 * factories, and pooling by settings and credentials. They also cover DataSource and JNDI
 * rebuilding and Logfile output by Verbosity. Queries use the class-factory statement from
 * DriverQueryTest.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import GaldeTor.GetMoreStandIn;
import GaldeTor.MongoServerLauncher;
import de.bwaldvogel.mongo.MongoServer;

/** The driver's connect, properties, pooling, DataSource and logging against an in-process server. */
class JdbcDriverTest {
  static MongoServer server;
  static String url;

  @BeforeAll
  static void start() throws Exception {
    // shop exists only so tests can show that schemas lists just the connection's own database.
    server = MongoServerLauncher.start(0, "{test: {people: [{name: 'ann', age: 31, address: {city: 'Oslo'}}]},"
        + " shop: {orders: [{item: 'pen', qty: 2.5}]}}");
    url = "jdbc:mongodb:Server=127.0.0.1;Port=" + server.getLocalAddress().getPort() + ";Database=test";
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
  }

  @AfterAll
  static void stop() {
    server.shutdownNow();
  }

  static String schemas(Connection conn) throws SQLException {
    StringBuilder sb = new StringBuilder();
    // Each schema name is joined by spaces, so test alone means shop was not listed.
    try (ResultSet rs = conn.getMetaData().getSchemas()) {
      while (rs.next()) {
        sb.append(rs.getString("TABLE_SCHEM")).append(' ');
      }
    }
    return sb.toString().trim();
  }

  @Test
  void connectsAndRefusesStatementsWithoutLicence() throws Exception {
    MongoDBConnection conn = (MongoDBConnection) DriverManager.getConnection(url);
    conn.testConnection();
    assertEquals("test", schemas(conn));
    // Every overload reaches the licence check.
    assertThrows(SQLInvalidAuthorizationSpecException.class, conn::createStatement);
    // Each createStatement, prepareStatement and prepareCall overload is tried, because each could
    // bypass the check on its own.
    assertThrows(SQLInvalidAuthorizationSpecException.class, () -> conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
    assertThrows(SQLInvalidAuthorizationSpecException.class, () -> conn.prepareStatement("SELECT * FROM people", 1));
    assertThrows(SQLInvalidAuthorizationSpecException.class, () -> conn.prepareCall("{call x}", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
    conn.close();
    assertTrue(conn.isClosed());
    // After close, even metadata access fails.
    assertThrows(SQLException.class, conn::getMetaData);
  }

  @Test
  void urlWinsOverProperties() throws Exception {
    Properties p = new Properties();
    p.setProperty("Server", "127.0.0.1");
    p.setProperty("Port", "1");
    p.setProperty("Connect On Open", "true");
    // Properties alone give the server; the URL's Port and Database win over theirs.
    p.setProperty("Database", "nowhere");
    String rest = "Port=" + server.getLocalAddress().getPort() + "; Database = 'shop'";
    // The upper-case alternate prefix is used, and Database has spaces around = and quotes that
    // must be stripped to give shop.
    try (MongoDBConnection conn = (MongoDBConnection) DriverManager.getConnection("JDBC:CDATA:MONGODB:" + rest, p)) {
      assertEquals("shop", schemas(conn));
      assertEquals("shop", conn.getSchema());
      conn.setSchema("test");
      assertEquals("test", conn.getSchema());
      // After setSchema, the unqualified table people resolves in test.
      assertEquals("ann;", DriverQueryTest.rows(conn.createClassFactory().createStatement(conn).executeQuery("SELECT name FROM people")));
    }
  }

  @Test
  void wrongPortFailsAtConnectOrFirstUse() throws Exception {
    String bad = "jdbc:mongodb:Server=127.0.0.1;Port=1;Database=test";
    // ConnectOnOpen makes the failure happen inside getConnection, and its message must name host
    // and port.
    SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection(bad + ";ConnectOnOpen=true"));
    assertTrue(ex.getMessage().contains("127.0.0.1:1"), ex.getMessage());
    // Without ConnectOnOpen the connect succeeds; the error shows at first use, and isValid
    // returns false instead of throwing.
    try (Connection conn = DriverManager.getConnection(bad)) {
      assertThrows(SQLException.class, () -> schemas(conn));
      assertFalse(conn.isValid(1));
    }
  }

  @Test
  void acceptsUrlsAndListsProperties() throws Exception {
    MongoDBDriver driver = new MongoDBDriver();
    assertTrue(driver.acceptsURL("jdbc:mongodb:Server=x"));
    assertTrue(driver.acceptsURL("JDBC:CDATA:MONGODB:Server=x"));
    assertFalse(driver.acceptsURL("jdbc:mysql://x"));
    assertFalse(driver.acceptsURL(null));
    assertNull(driver.connect("jdbc:mysql://x", new Properties()));
    // A lower-case port key in the URL still sets the Port entry's value.
    DriverPropertyInfo[] info = driver.getPropertyInfo("jdbc:mongodb:port=1234", null);
    DriverPropertyInfo port = Arrays.stream(info).filter(i -> i.name.equals("Port")).findFirst().get();
    assertEquals("1234", port.value);
    // The URL changes only values, never the number of listed properties.
    assertEquals(info.length, driver.getPropertyInfo(null, null).length);
    // An unclosed quote in a value makes connect fail.
    assertThrows(SQLException.class, () -> driver.connect("jdbc:mongodb:Server='127.0.0.1", new Properties()));
  }

  @Test
  void poolHandsBackTheSameSessionUpToPoolMaxSize() throws Exception {
    // One session at most, so a second concurrent connect must wait and then fail.
    String pooled = url + ";UseConnectionPooling=true;PoolMaxSize=1;PoolWaitTime=1";
    MongoDBConnection first = (MongoDBConnection) DriverManager.getConnection(pooled);
    Object session = first.getSession();
    // Changed on the pooled session here, so the next line's check of second.getSchema shows it is
    // reset on reuse.
    first.setSchema("shop");
    first.close();
    assertTrue(first.isClosed());
    for (Executable call : new Executable[] {() -> schemas(first), () -> first.prepareStatement("SELECT 1"),
        () -> first.prepareCall("{call x}"), () -> first.setReadOnly(true), first::isReadOnly, first::testConnection}) {
      // Every call on a closed connection fails with the same message.
      assertEquals("The connection is closed.", assertThrows(SQLException.class, call).getMessage());
    }
    MongoDBConnection second = (MongoDBConnection) DriverManager.getConnection(pooled);
    assertSame(session, second.getSession());
    // The URL's database again, not the one setSchema gave the session's last connection.
    assertEquals("test", second.getSchema());
    assertEquals("ann;", DriverQueryTest.rows(second.createClassFactory().createStatement(second).executeQuery("SELECT name FROM people")));
    // A second close does not hand back the session that second now holds.
    first.close();
    // The one session is in use: the next connect waits PoolWaitTime, then fails.
    assertThrows(SQLException.class, () -> DriverManager.getConnection(pooled));
    // Once second returns the session, a fresh connect gets it without waiting.
    second.close();
    DriverManager.getConnection(pooled).close();
  }

  @Test
  void credentialsOfDataSourceAndPropertiesReachTheLoginAlsoWhenPooled() throws Exception {
    // Connections go through this server's port; the test expects it to accept ann with pencil and
    // refuse any other password.
    try (GetMoreStandIn standIn = new GetMoreStandIn(0, server.getLocalAddress().getPort(), "ann", "pencil", 0)) {
      // ConnectOnOpen makes the login run inside getConnection, so a wrong password fails there.
      String login = "jdbc:mongodb:Server=127.0.0.1;Port=" + standIn.getPort() + ";Database=test;ConnectOnOpen=true;AuthMechanism=SCRAM-SHA-1";
      MongoDBDataSource ds = new MongoDBDataSource("cdata.jdbc.mongodb.MongoDBDriver", login);
      ds.getConnection("ann", "pencil").close();
      assertThrows(SQLException.class, () -> ds.getConnection("ann", "wrong"));
      // A pooled session of ann's login is not handed to a connect with another password.
      Properties p = new Properties();
      p.setProperty("User", "ann");
      p.setProperty("Password", "pencil");
      // This puts a session logged in with pencil into the pool.
      DriverManager.getConnection(login + ";UseConnectionPooling=true", p).close();
      p.setProperty("Password", "wrong");
      // Failing here shows the password is part of the pool key, so the pooled session is not
      // reused.
      assertThrows(SQLException.class, () -> DriverManager.getConnection(login + ";UseConnectionPooling=true", p));
    }
  }

  @Test
  void dataSourceAndJndiReference() throws Exception {
    MongoDBDataSource ds = new MongoDBDataSource("cdata.jdbc.mongodb.MongoDBDriver", url);
    try (Connection conn = ds.getConnection()) {
      assertEquals("test", schemas(conn));
    }
    Reference ref = ds.getReference();
    MongoDBDataSourceObjectFactory factory = new MongoDBDataSourceObjectFactory();
    // Rebuilding from the reference must give a data source whose own reference equals it.
    MongoDBDataSource rebuilt = (MongoDBDataSource) factory.getObjectInstance(ref, null, null, null);
    assertEquals(ref, rebuilt.getReference());
    Reference other = new Reference(MongoDBDataSource.class.getName());
    other.add(new StringRefAddr("class", "some.OtherDataSource"));
    other.add(new StringRefAddr("_url", url));
    // A reference whose class entry names another data source is refused.
    assertThrows(SQLException.class, () -> factory.getObjectInstance(other, null, null, null));
  }

  @Test
  void logsToLogfileAtVerbosity(@TempDir Path dir) throws Exception {
    Path quiet = dir.resolve("quiet.log");
    Path chatty = dir.resolve("chatty.log");
    // Each connection writes to its own file; closing it ensures the close message is logged
    // before reading.
    DriverManager.getConnection(url + ";ConnectOnOpen=true;Logfile=" + quiet).close();
    DriverManager.getConnection(url + ";ConnectOnOpen=true;Verbosity=2;Logfile=" + chatty).close();
    String q = Files.readString(quiet);
    String c = Files.readString(chatty);
    assertTrue(q.contains("initialized") && q.contains("Closing"), q);
    // The default verbosity logs start-up and close but not the connect message, which needs
    // Verbosity=2.
    assertFalse(q.contains("Connected."), q);
    assertTrue(c.contains("Connected."), c);
  }
}
