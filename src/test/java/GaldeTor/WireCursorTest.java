package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.mongodb.MongoDBConnection;
import de.bwaldvogel.mongo.MongoServer;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

/**
 * Finds over several batches (OP_QUERY, then OP_GET_MORE) and the logins, through the driver,
 * against the stand-in in front of mongo-java-server.
 */
class WireCursorTest {

  @Test
  void shellFindReadsEveryBatchAndEachLoginIsChecked() throws Exception {
    MongoServer server = MongoServerLauncher.start(0, "{test: {c: [{n: 1}, {n: 2}, {n: 3}, {n: 4}, {n: 5}, {n: 6}, {n: 7}, {n: 8}, {n: 9}]}}");
    try (GetMoreStandIn standIn = new GetMoreStandIn(0, server.getLocalAddress().getPort(), "ann", "pencil", 2)) {
      String url = "jdbc:mongodb:Server=127.0.0.1;Port=" + standIn.getPort() + ";Database=test;ConnectOnOpen=true;User=ann;";
      Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
      try (MongoDBConnection conn = (MongoDBConnection) DriverManager.getConnection(url + "AuthMechanism=SCRAM-SHA-1;Password=pencil")) {
        ResultSet rs = conn.createClassFactory().createStatement(conn).executeQuery("db.c.find({\"n\": {\"$gt\": 2}})");
        StringBuilder seen = new StringBuilder();
        while (rs.next()) {
          seen.append(rs.getString("n"));
        }
        assertEquals("3456789", seen.toString());
      }
      for (String mechanism : new String[] { "SCRAM-SHA-1", "MONGODB-CR", "PLAIN" }) {
        String login = url + "AuthMechanism=" + mechanism + ";Password=pencil";
        // The right password connects, and the connection is closed at once. Appending '!' to the
        // password must fail with an authentication error for each mechanism.
        DriverManager.getConnection(login).close();
        SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection(login + "!"), mechanism);
        assertTrue(ex.getMessage().contains("Authentication failed"), ex.getMessage());
      }
    } finally {
      server.shutdownNow();
    }
  }

  static String read(ResultSet rs, int rows) throws SQLException {
    StringBuilder seen = new StringBuilder();
    // The count is tested before rs.next, so no row past the limit is consumed and a later call
    // resumes there. A negative count never reaches 0, so it reads to the end.
    while (rows-- != 0 && rs.next()) {
      seen.append(rs.getString("n"));
    }
    return seen.toString();
  }

  @Test
  void cursorsTakingTurnsOnOneConnectionEachReadEveryBatch() throws Exception {
    MongoServer server = MongoServerLauncher.start(0, "{test: {c: [{n: 1}, {n: 2}, {n: 3}, {n: 4}, {n: 5}, {n: 6}, {n: 7}, {n: 8}, {n: 9}]}}");
    try (GetMoreStandIn standIn = new GetMoreStandIn(0, server.getLocalAddress().getPort(), "ann", "pencil", 2)) {
      Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
      try (MongoDBConnection conn = (MongoDBConnection) DriverManager.getConnection("jdbc:mongodb:Server=127.0.0.1;Port=" + standIn.getPort() + ";Database=test")) {
        Statement st1 = conn.createClassFactory().createStatement(conn);
        Statement st2 = conn.createClassFactory().createStatement(conn);
        ResultSet up = st1.executeQuery("db.c.find({}).sort({\"n\": 1})");
        // Reads exactly 3 rows and leaves the ascending cursor open in mid-stream.
        assertEquals("123", read(up, 3));
        // The second find takes request ids between the first one's fetches.
        assertEquals("987654321", read(st2.executeQuery("db.c.find({}).sort({\"n\": -1})"), -1));
        // The first cursor must resume at 4 despite the other find's requests in between.
        assertEquals("456789", read(up, -1));
      }
      // A scrollable cursor's last() and previous() move over its own batches.
      ConnectionSettings settings = new ConnectionSettings();
      settings.host = "127.0.0.1";
      settings.port = "" + standIn.getPort();
      ServerConnection connection = new ServerConnection(settings, "scroll");
      connection.open();
      CommandRequest request = new CommandRequest("test", "c", false);
      request.sort = SystemConstants.toQuery("{\"n\": 1}");
      FieldSelector n = new FieldSelector(settings, FieldRef.parse("n", "n"));
      // The true flag makes this cursor scrollable. A second, plain cursor on the same connection
      // is opened and closed before it is used, and must not disturb it.
      CursorResultSet cursor = new CursorResultSet(connection, request, n, true);
      new CursorResultSet(connection, request, n).close();
      assertTrue(cursor.last());
      assertTrue(cursor.next());
      assertEquals("9", cursor.getColumn(0));
      assertTrue(cursor.previous());
      assertTrue(cursor.next());
      assertEquals("7", cursor.getColumn(0));
      connection.close();
    } finally {
      server.shutdownNow();
    }
  }
}
