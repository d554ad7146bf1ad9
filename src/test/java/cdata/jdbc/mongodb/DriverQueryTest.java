/*
 * Runs SQL and shell-style queries end to end against an in-process MongoDB that start seeds with
 * two databases. Statements come from the connection's class factory, and their results are
 * flattened to text by rows or column before comparison. One shared connection serves most tests.
 * The timeout test starts its own server whose backend stalls aggregate commands.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import GaldeTor.MongoServerLauncher;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * SELECT queries, aggregates, prepared and shell queries through the driver as a user runs them
 * (statements from the class factory, behind the licence check), on an in-process MongoDB.
 */
class DriverQueryTest {
  /**
   * Shared by every test and closed only in stop, so tests must not close conn themselves.
   */
  static MongoServer server;
  static String url;
  static MongoDBConnection conn;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the launcher pick a free port, which is read back for the URL. In the seed,
    // order 3 has no note field at all and order 2 has note null, and customers get no explicit
    // _id.
    server = MongoServerLauncher.start(0, "{test: {orders: ["
        + "{_id: 1, item: 'pen', qty: 5, price: 1.5, paid: true, ship: {city: 'Oslo', zip: '0150'}, tags: ['a', 'b'],"
        + " at: {$date: '2024-01-02T03:04:05Z'}, note: 'gift', lines: [{sku: 'p1', n: 1}, {sku: 'p2', n: 4}]},"
        + "{_id: 2, item: 'ink', qty: 2, price: 3.0, paid: false, ship: {city: 'Bergen', zip: '5003'}, tags: ['c'],"
        + " at: {$date: '2024-02-03T00:00:00Z'}, note: null, lines: [{sku: 'i1', n: 2}]},"
        + "{_id: 3, item: 'pad', qty: 8, price: 2.25, paid: true, ship: {city: 'Oslo', zip: '0151'}, tags: [],"
        + " at: {$date: '2024-03-04T00:00:00Z'}, lines: []}]},"
        + " shop: {customers: [{name: 'ann', city: 'Oslo'}, {name: 'bob', city: 'Bergen'}]}}");
    url = "jdbc:mongodb:Server=127.0.0.1;Port=" + server.getLocalAddress().getPort() + ";Database=test";
    // Loads the driver class so DriverManager can find it for this URL prefix.
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
    conn = (MongoDBConnection) DriverManager.getConnection(url);
  }

  @AfterAll
  static void stop() throws Exception {
    conn.close();
    server.shutdownNow();
  }

  static Statement statement() throws SQLException {
    // Every helper statement is built this way rather than with conn.createStatement.
    return conn.createClassFactory().createStatement(conn);
  }

  /** The rows as "v1,v2;v1,v2;", read with getString by index; closes the result set. */
  static String rows(ResultSet rs) throws SQLException {
    StringBuilder sb = new StringBuilder();
    // Read once, so every row is cut to the same width; a result with no rows yields an empty
    // string.
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      for (int i = 1; i <= n; i++) {
        // A null column appends the text null, which is how assertions such as 0,null; spell SQL
        // nulls.
        sb.append(rs.getString(i)).append(i == n ? ";" : ",");
      }
    }
    rs.close();
    return sb.toString();
  }

  /**
   * The statement is closed by try-with-resources after rows has already closed the result set.
   */
  static String query(String sql) throws SQLException {
    try (Statement st = statement()) {
      return rows(st.executeQuery(sql));
    }
  }

  @Test
  void selectWithWhereOrderByAndTypedGetters() throws Exception {
    // AND binds tighter than OR. pen passes the AND chain, ink fails price < 3 but matches item =
    // 'ink', and pad passes the chain. qty DESC then gives pad (8), pen (5), ink (2).
    ResultSet rs = statement().executeQuery("SELECT item, qty AS q, price, paid, at, ship.city, tags, note FROM orders"
        + " WHERE qty >= 2 AND price < 3 AND ship.zip <> '5003' OR item = 'ink' ORDER BY qty DESC");
    ResultSetMetaData md = rs.getMetaData();
    // getColumnName reports the field, while the label on the next line reports the alias.
    assertEquals("qty", md.getColumnName(2));
    assertEquals("q", md.getColumnLabel(2));
    assertEquals(Types.INTEGER, md.getColumnType(2));
    assertEquals(Types.DOUBLE, md.getColumnType(3));
    assertEquals(Types.TIMESTAMP, md.getColumnType(5));
    // A nested field keeps its dotted path as the column name.
    assertEquals("ship.city", md.getColumnName(6));
    assertTrue(md.getColumnDisplaySize(1) > 0);
    assertTrue(rs.next());
    assertEquals("pad", rs.getString("item"));
    assertEquals(8, rs.getInt("q"));
    assertEquals(8L, rs.getLong(2));
    assertEquals(2.25, rs.getDouble("price"));
    assertTrue(rs.getBoolean(4));
    assertEquals(Timestamp.from(java.time.Instant.parse("2024-03-04T00:00:00Z")), rs.getTimestamp("at"));
    // An empty array reads back as [] rather than as null.
    assertEquals("[]", rs.getString("tags"));
    // A field stored as null reads as SQL null and sets wasNull; a missing field is matched by IS
    // NULL in the next query.
    assertNull(rs.getObject("note"));
    assertTrue(rs.wasNull());
    assertTrue(rs.next());
    assertEquals("pen", rs.getString(1));
    assertEquals(Integer.valueOf(5), rs.getObject(2));
    assertEquals("[\"a\", \"b\"]", rs.getString(rs.findColumn("tags")));
    assertFalse(rs.wasNull());
    assertTrue(rs.next());
    assertEquals("ink", rs.getString(1));
    assertFalse(rs.getBoolean("paid"));
    assertFalse(rs.next());
    rs.close();
    // ink has note null and pad has no note, so both match IS NULL; their qty values 2 and 8
    // satisfy the OR.
    assertEquals("ink;pad;", query("SELECT item FROM orders WHERE note IS NULL AND (qty > 5 OR qty <= 2) ORDER BY item"));
    // The first branch keeps only pen, because text '5' must match numeric qty 5. The _id = 3
    // branch adds pad. With no ORDER BY, rows come in stored order.
    assertEquals("pen;pad;", query("SELECT item FROM orders WHERE item IN ('pen', 'pad') AND NOT item LIKE 'i%' AND qty = '5' OR _id = 3"));
    // The database named in the query, and * with nested fields flattened.
    assertEquals("ann;", query("SELECT name FROM shop.customers WHERE city = 'Oslo'"));
    // SELECT * flattens ship into its city and zip columns in place.
    assertTrue(query("SELECT * FROM orders WHERE _id = 2").startsWith("2,ink,2,3.0,false,Bergen,5003,[\"c\"],"));
    // Selecting the parent field itself returns the subdocument as JSON text.
    assertEquals("{\"city\": \"Bergen\", \"zip\": \"5003\"};", query("SELECT ship FROM orders WHERE _id = 2"));
  }

  @Test
  void aggregatesWithGroupByOrderByAndLimit() throws Exception {
    // Expected values: 3 rows; COUNT(note) is 1 because null and missing are skipped; 2 distinct
    // cities. SUM 5+2+8 is 15, AVG (1.5+3.0+2.25)/3 is 2.25, MIN is 2 and MAX is 8.
    assertEquals("3,1,2,15,2.25,2,8;", query("SELECT COUNT(*), COUNT(note), COUNT(DISTINCT ship.city), SUM(qty), AVG(price),"
        + " MIN(qty), MAX(qty) FROM orders"));
    // With no matching rows, COUNT gives 0 and SUM gives SQL null, read back as the text null.
    assertEquals("0,null;", query("SELECT COUNT(*), SUM(qty) FROM orders WHERE qty > 100"));
    try (ResultSet rs = statement().executeQuery("SELECT ship.city, COUNT(*) AS n, SUM(price) total FROM orders"
        + " WHERE qty > 1 GROUP BY ship.city ORDER BY ship.city DESC LIMIT 5")) {
      assertEquals("n", rs.getMetaData().getColumnLabel(2));
      assertTrue(rs.next());
      assertEquals("Oslo", rs.getString(1));
      assertEquals(2, rs.getInt("n"));
      // Oslo holds pen and pad, so its total is 1.5 + 2.25 = 3.75 and n is 2.
      assertEquals(3.75, rs.getDouble("total"));
      assertTrue(rs.next());
      assertEquals("Bergen", rs.getString(1));
      assertFalse(rs.next());
    }
  }

  @Test
  void havingOnAnAggregateNotSelected() throws Exception {
    // Oslo's MAX(qty) is 8, so it passes and sums 5 + 8 = 13; Bergen's MAX is 2. MAX itself is not
    // selected.
    assertEquals("Oslo,13;", query("SELECT ship.city, SUM(qty) s FROM orders GROUP BY ship.city HAVING MAX(qty) > 5"));
    assertEquals("Bergen;", query("SELECT ship.city FROM orders GROUP BY ship.city HAVING COUNT(*) < 2"));
    // A group key that is not selected is read from _id.
    assertEquals("1;", query("SELECT COUNT(*) n FROM orders GROUP BY ship.city HAVING ship.city <> 'Oslo'"));
  }

  @Test
  void limitWithOffset() throws Exception {
    // Sorted items are ink, pad, pen, so OFFSET 1 with LIMIT 1 leaves pad.
    assertEquals("pad;", query("SELECT item FROM orders ORDER BY item LIMIT 1 OFFSET 1"));
    // A LIMIT larger than what OFFSET 2 leaves just returns the one remaining row.
    assertEquals("pen;", query("SELECT item FROM orders ORDER BY item LIMIT 5 OFFSET 2"));
    // LIMIT 0 returns no rows, so rows yields an empty string.
    assertEquals("", query("SELECT item FROM orders LIMIT 0"));
  }

  @Test
  void preparedStatementParameters() throws Exception {
    PreparedStatement ps = conn.createClassFactory().createPreparedStatement(
        "SELECT item FROM orders WHERE qty > ? AND price < ? AND item <> ? AND at < ? AND note IS NULL OR _id = ?", conn);
    ParameterMetaData pmd = ps.getParameterMetaData();
    // Five markers, counted left to right; the last one belongs to the OR branch.
    assertEquals(5, pmd.getParameterCount());
    assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));
    // Each parameter takes the type of the column it is compared with.
    assertEquals(Types.INTEGER, pmd.getParameterType(1));
    assertEquals("java.lang.Double", pmd.getParameterClassName(2));
    assertEquals(Types.TIMESTAMP, pmd.getParameterType(4));
    assertEquals("item", ps.getMetaData().getColumnName(1));
    assertEquals(Types.VARCHAR, ps.getMetaData().getColumnType(1));
    // With qty > 1, price < 3.5, item <> 'pad' and at before March, only ink also has a null note.
    // _id = NULL matches nothing.
    ps.setInt(1, 1);
    ps.setDouble(2, 3.5);
    ps.setString(3, "pad");
    ps.setTimestamp(4, Timestamp.from(java.time.Instant.parse("2024-03-01T00:00:00Z")));
    ps.setNull(5, Types.INTEGER);
    assertEquals("ink;", rows(ps.executeQuery()));
    // Bound again with other values: text against a numeric field is sent as a number.
    ps.setString(1, "1");
    ps.setObject(5, 1);
    assertEquals("pen;ink;", rows(ps.executeQuery()));
    ps.close();
  }

  /**
   * The label is read on every row, so every returned document must expose that column.
   */
  static String column(ResultSet rs, String label) throws SQLException {
    List<String> values = new ArrayList<String>();
    while (rs.next()) {
      values.add(rs.getString(label));
    }
    rs.close();
    return String.join(",", values);
  }

  @Test
  void shellCommandsAndChains(@TempDir Path dir) throws Exception {
    Path log = dir.resolve("shell.log");
    // The statement is bound to this logged connection, so shell errors are written to its
    // Logfile.
    try (Connection logged = DriverManager.getConnection(url + ";Logfile=" + log);
        Statement st = conn.createClassFactory().createStatement((MongoDBConnection) logged)) {
      // qty > 2 keeps pen (5) and pad (8) but not ink (2).
      assertEquals("pen,pad", column(st.executeQuery("db.orders.find({\"qty\": {\"$gt\": 2}})"), "item"));
      assertEquals("pad,pen", column(st.executeQuery("db.orders.find({\"qty\": {\"$gt\": 2}}).sort({\"qty\": -1}).limit(2)"), "item"));
      // skip(0) and limit(1) after an ascending sort on item leave ink, the first name
      // alphabetically.
      assertEquals("ink", column(st.executeQuery("db.orders.find({}, {\"item\": 1}).sort({\"item\": 1}).skip(0).limit(1)"), "item"));
      // A single find keeps its projection.
      assertEquals("null,null", column(st.executeQuery("db.orders.find({\"qty\": {\"$gt\": 2}}, {\"qty\": 1, \"_id\": 0})"), "item"));
      // An aggregate's columns are those of the documents it returns; dates in a filter are BSON dates.
      assertEquals("2,1", column(st.executeQuery("db.orders.aggregate([{\"$group\": {\"_id\": \"$ship.city\", \"n\": {\"$sum\": 1}}}, {\"$sort\": {\"n\": -1}}])"), "n"));
      // ISODate() and extended-JSON $date are mixed in one filter; only ink's date falls between
      // mid January and March.
      assertEquals("ink", column(st.executeQuery("db.orders.find({\"at\": {\"$gt\": ISODate(\"2024-01-15T00:00:00Z\"), \"$lt\": {\"$date\": \"2024-03-01T00:00:00Z\"}}})"), "item"));
      // An unsupported command gives an empty result and a log line.
      ResultSet rs = st.executeQuery("db.orders.drop()");
      // The unsupported command gives a result with no columns and no rows, not an exception.
      assertEquals(0, rs.getMetaData().getColumnCount());
      assertFalse(rs.next());
      assertTrue(Files.readString(log).contains("db.orders.drop()"), Files.readString(log));
    }
  }

  @Test
  void arrayTableAsFindWithWhereAndOrderBy() throws Exception {
    // Each element of the array is a row; WHERE and ORDER BY select and sort the documents that hold it.
    assertEquals("p1,1;p2,4;i1,2;", query("SELECT sku, n FROM [orders.lines] WHERE sku LIKE 'i%' OR n >= '4' ORDER BY sku DESC"));
    // OFFSET and LIMIT count documents, not elements. Skipping order 1 (p1, p2) and taking one
    // document leaves order 2's only element, i1.
    assertEquals("i1;", query("SELECT sku FROM test.[orders.lines] LIMIT 1 OFFSET 1"));
    // The same field selected twice, once under an alias, yields the same value in both columns.
    assertEquals("i1,i1;", query("SELECT sku, sku AS s FROM test.[orders.lines] LIMIT 1 OFFSET 1"));
    assertEquals("", query("SELECT sku FROM [orders.lines] LIMIT 0"));
    // Aggregates over an array table are refused with an SQLException.
    assertThrows(SQLException.class, () -> query("SELECT COUNT(*) FROM [orders.lines]"));
  }

  @Test
  void idStarAndConstantForms() throws Exception {
    // _id selected or used as a label stays in the $project stage.
    assertEquals("2,ink;", query("SELECT _id, item FROM orders WHERE _id = 2"));
    // A folded decimal against an integer field, and an ISO timestamp with T.
    assertEquals("pen;pad;", query("SELECT item FROM orders WHERE qty > POWER(2, 1)"));
    // Only pad's March date is on or after the text timestamp; ink's early February date is well
    // before it, so the time zone cannot change the result.
    assertEquals("pad;", query("SELECT item FROM orders WHERE at >= '2024-02-15T00:00:00'"));
    // * with other items gives every column, then the others.
    assertTrue(query("SELECT *, item FROM orders WHERE _id = 2").matches("2,ink,2,3\\.0,false,Bergen,.*,ink;"));
    // A stored ObjectId is selected by its hex text.
    String id = query("SELECT _id FROM shop.customers WHERE name = 'bob'").replace(";", "");
    assertEquals("bob;", query("SELECT name FROM shop.customers WHERE _id = '" + id + "'"));
  }

  @Test
  void queryTimeoutBoundsTheWaitForTheServer() throws Exception {
    // Only aggregate commands are delayed, by 3 seconds, so the timeout below can fire only if the
    // SELECT reaches the server as an aggregate.
    MongoServer slow = new MongoServer(new MemoryBackend() {
      @Override
      public Document handleCommand(Channel channel, String db, String command, Document query) {
        if (command.equals("aggregate")) {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException ex) {
          }
        }
        return super.handleCommand(channel, db, command, query);
      }
    });
    slow.bind("127.0.0.1", 0);
    // The same URL with only the port swapped for the slow server's.
    try (MongoDBConnection c = (MongoDBConnection) DriverManager.getConnection(url.replaceAll("Port=\\d+", "Port=" + slow.getLocalAddress().getPort()));
        Statement st = c.createClassFactory().createStatement(c)) {
      st.setQueryTimeout(1);
      long start = System.currentTimeMillis();
      assertThrows(SQLException.class, () -> st.executeQuery("SELECT item FROM orders"));
      // The 2500 ms bound is below the 3000 ms sleep, so passing means the driver stopped waiting
      // rather than finishing late.
      assertTrue(System.currentTimeMillis() - start < 2500);
    } finally {
      slow.shutdownNow();
    }
  }

  @Test
  void malformedSqlNamesTheProblem() throws Exception {
    // A statement cut off after WHERE must be reported as a syntax error.
    SQLException e = assertThrows(SQLException.class, () -> query("SELECT item FROM orders WHERE"));
    assertTrue(e.getMessage().contains("Syntax error"), e.getMessage());
    // A misspelt keyword must be named in the message.
    e = assertThrows(SQLException.class, () -> query("SELEC item FROM orders"));
    assertTrue(e.getMessage().contains("SELEC"), e.getMessage());
  }
}
