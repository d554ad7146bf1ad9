package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;

import org.junit.jupiter.api.*;

import GaldeTor.MongoServerLauncher;
import de.bwaldvogel.mongo.MongoServer;

class QueryJobsTest {
  static MongoServer server;
  static MongoDBConnection conn;

  @BeforeAll
  static void start() throws Exception {
    server = MongoServerLauncher.start(0, "{test: {orders: ["
        + "{_id: 1, item: 'pen', qty: 5, price: 1.5, paid: true, ship: {city: 'Oslo', zip: '0150'}, tags: ['a', 'b'], at: {$date: '2024-01-02T03:04:05Z'}, note: 'x'},"
        + "{_id: 2, item: 'ink', qty: 2, price: 3.0, paid: false, ship: {city: 'Bergen', zip: '5003'}, tags: ['c'], at: {$date: '2024-02-03T00:00:00Z'}, note: null},"
        + "{_id: 3, item: 'pad', qty: 8, price: 2.25, paid: true, ship: {city: 'Oslo', zip: '0151'}, tags: [], at: {$date: '2024-03-04T00:00:00Z'}}]},"
        + " shop: {customers: [{name: 'ann', city: 'Oslo'}, {name: 'bob', city: 'Bergen'}]}}");
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
    conn = (MongoDBConnection) DriverManager.getConnection("jdbc:mongodb:Server=127.0.0.1;Port=" + server.getLocalAddress().getPort() + ";Database=test");
  }

  @AfterAll
  static void stop() throws Exception {
    conn.close();
    server.shutdownNow();
  }

  static String dump(ResultSet rs) throws SQLException {
    StringBuilder sb = new StringBuilder();
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) sb.append(md.getColumnName(i)).append('/').append(md.getColumnLabel(i)).append('/').append(md.getColumnType(i)).append(' ');
    sb.append('\n');
    while (rs.next()) {
      for (int i = 1; i <= md.getColumnCount(); i++) sb.append(rs.getString(i)).append(i == md.getColumnCount() ? ";\n" : ",");
    }
    return sb.toString();
  }

  static void q(String sql) {
    try {
      Statement st = conn.createClassFactory().createStatement(conn);
      System.out.println("== " + sql + "\n" + dump(st.executeQuery(sql)));
    } catch (Exception e) {
      System.out.println("== " + sql + "\n!! " + e);
    }
  }

  @Test
  void probe() throws Exception {
    q("SELECT * FROM orders");
    q("SELECT item, qty AS q, ship.city, tags FROM orders");
    q("SELECT item FROM orders WHERE qty > 2 ORDER BY qty DESC");
    q("SELECT item FROM orders WHERE qty >= 2 AND price < 3 OR item = 'ink'");
    q("SELECT item FROM orders WHERE item IN ('pen','pad') AND NOT paid = false");
    q("SELECT item FROM orders WHERE item LIKE 'p%'");
    q("SELECT item FROM orders WHERE note IS NULL");
    q("SELECT item FROM orders WHERE qty <> 5 AND qty <= 8");
    q("SELECT item FROM orders ORDER BY item LIMIT 1 OFFSET 1");
    q("SELECT item FROM orders LIMIT 0");
    q("SELECT name FROM shop.customers");
    q("SELECT COUNT(*) n, COUNT(note) c, COUNT(DISTINCT ship.city) d, SUM(qty) s, AVG(price) a, MIN(qty), MAX(qty) FROM orders");
    q("SELECT ship.city, COUNT(*) n FROM orders GROUP BY ship.city HAVING COUNT(*) > 1");
    q("SELECT ship.city, SUM(qty) s FROM orders GROUP BY ship.city HAVING MAX(qty) > 5 ORDER BY s DESC LIMIT 1 OFFSET 0");
    q("SELECT item, at, paid, price FROM orders");
    q("db.orders.find({\"qty\": {\"$gt\": 2}})");
    q("db.orders.find({\"qty\": {\"$gt\": 2}}).sort({\"qty\": -1}).limit(1)");
    q("db.orders.drop()");
    q("SELEC item FROM orders");
    q("SELECT item FROM orders.tags");
  }
}
