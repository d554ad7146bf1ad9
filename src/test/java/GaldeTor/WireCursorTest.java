package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.mongodb.MongoDBConnection;
import de.bwaldvogel.mongo.MongoServer;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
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
        DriverManager.getConnection(login).close();
        SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection(login + "!"), mechanism);
        assertTrue(ex.getMessage().contains("Authentication failed"), ex.getMessage());
      }
    } finally {
      server.shutdownNow();
    }
  }
}
