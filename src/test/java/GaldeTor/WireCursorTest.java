package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * CursorResultSet over several batches (OP_QUERY, then OP_GET_MORE), against a stand-in that
 * numbers its replies with its own ids, so every reply is routed by its responseTo.
 */
class WireCursorTest {

  static ServerConnection open(int port, String... properties) throws Exception {
    MongoConnection conn = new MongoConnection();
    conn.setProperty("server", "127.0.0.1");
    conn.setProperty("port", "" + port);
    for (int i = 0; i < properties.length; i += 2) {
      conn.setProperty(properties[i], properties[i + 1]);
    }
    ServerConnection server = new ServerConnection(ConnectionSettings.from(conn), conn.getConnectionId());
    server.open();
    return server;
  }

  static CursorResultSet cursor(ServerConnection server, boolean scrollable) {
    CommandRequest request = new CommandRequest("db", "c", false);
    request.timeout = 5;
    return new CursorResultSet(server, request, new FieldSelector(server.getSettings(), FieldRef.of("n", "n")), scrollable);
  }

  @Test
  void scrollsAndCountsPastTheFirstBatch() throws Exception {
    try (GetMoreStandIn standIn = new GetMoreStandIn(5)) {
      ServerConnection server = open(standIn.getPort());
      assertEquals(6, server.getSettings().serverVersion.level);
      CursorResultSet c = cursor(server, true);
      assertEquals(5, c.getRowCount());
      List<Object> seen = new ArrayList<>();
      while (c.next()) {
        seen.add(c.getColumn(0));
      }
      assertEquals(List.of("1", "2", "3", "4", "5"), seen);
      // back one batch: {3, 4}
      assertTrue(c.previous());
      assertTrue(c.next());
      assertEquals("3", c.getColumn(0));
      assertTrue(c.previous());
      assertTrue(c.next());
      assertEquals("1", c.getColumn(0));
      assertFalse(c.previous());
      // the last batch: {5}
      assertTrue(c.last());
      assertTrue(c.next());
      assertEquals("5", c.getColumn(0));
      assertFalse(c.next());
      server.close();
    }
  }

  @Test
  void scramSha1LoginCheckedByBouncyCastle() throws Exception {
    try (GetMoreStandIn standIn = new GetMoreStandIn(1)) {
      open(standIn.getPort(), "User", "user", "Password", "pencil", "AuthMechanism", "SCRAM-SHA-1").close();
    }
    try (GetMoreStandIn standIn = new GetMoreStandIn(1)) {
      OpException ex = assertThrows(OpException.class,
          () -> open(standIn.getPort(), "User", "user", "Password", "pencil!", "AuthMechanism", "SCRAM-SHA-1"));
      assertTrue(ex.getMessage().contains("Authentication failed"), ex.getMessage());
    }
  }

  @Test
  void extractsFieldsFedOneByteAtATime() throws Exception {
    // Cross-check: the document is encoded by org.bson.
    java.nio.ByteBuffer b = org.bson.RawBsonDocument.parse("{s: 'xé', i: 7, l: {$numberLong: '8'}, d: 1.5, t: true, z: null,"
        + " o: {$oid: '5f0c8a1b2c3d4e5f60718293'}, a: [1, {k: 'v'}], n: {p: {q: 'deep'}}}").getByteBuffer().asNIO();
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    RowStore store = new MemoryRowStore();
    String paths = "s, i, l, d, t, z, o, a, n.p.q, missing";
    DataParser parser = new FieldSelector(null, FieldRef.parse(paths, paths)).createParser(store);
    for (int i = 0; i < bytes.length; i++) {
      parser.feed(bytes, i, 1);
    }
    assertArrayEquals(new Object[] { "xé", "7", "8", "1.5", "true", null, "5f0c8a1b2c3d4e5f60718293",
        "[1, {\"k\": \"v\"}]", "deep", null }, store.getRow(0));
  }
}
