/*
 * Starts one TDS front end on the command-line console for the whole class and drives it three
 * ways. The console points at an in-memory MongoDB seeded with two collections. The tests go
 * through the jTDS JDBC driver, through EncryptedDataWriter writing into an in-memory Capture
 * channel, and through raw packets on a socket that TokenCodec reads back. The static fields are
 * set once in start, shared by every test and released in stop. The read helper turns a merged
 * response payload into a list of column arrays, row value arrays and done, status and return
 * tokens, which the tests check by position.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bwaldvogel.mongo.MongoServer;

/** The TDS remoting server with jTDS and TokenCodec's client side, on the in-memory MongoDB server. */
class TdsServerTest {
  static MongoServer mongo;
  /**
   * Driver connection string for the seeded MongoDB server and its test database. It is reused for
   * the remoting config, the console options and each Capture's own driver connection.
   */
  static String connection;
  /**
   * The console running the shared TDS server. Tests that start their own servers use separate
   * DriverConsole instances, so stopping those leaves this one running.
   */
  static DriverConsole console = new DriverConsole();
  /**
   * Listening port of the shared server. It is read back from the console's start-up output,
   * because -port 0 lets the system choose it.
   */
  static int port;
  /**
   * Set in start but written only by the limits test, which passes it as -logfile.
   */
  static Path log;

  @BeforeAll
  static void start(@TempDir Path dir) throws Exception {
    // Port 0 picks a free port. The eight collection holds a row of seven fields, a row of eight
    // and a row with a single text field a, for the null handling test.
    mongo = MongoServerLauncher.start(0, "{test: {people: [{name: 'ann', age: 31}, {name: 'bob', age: 40}],"
        + " eight: [{a: 1, b: 2, c: 3, d: 4, e: 5, f: 6, g: 7}, {a: 1, b: 2, c: 3, d: 4, e: 5, f: 6, g: 7, h: 8}, {a: 'forty'}]}}");
    connection = "Server=127.0.0.1;Port=" + mongo.getLocalAddress().getPort() + ";Database=test";
    Path config = dir.resolve("remoting.properties");
    // The config grants user sa the password secret and maps the database name test to the MongoDB
    // connection; logins for any other database are refused.
    Files.write(config, ("user.sa=secret\ndatabase.test=" + connection + "\n").getBytes(StandardCharsets.UTF_8));
    log = dir.resolve("tds.log");
    port = port(console(console, "-protocol", "TDS", "-port", "0", "-config", config.toString()));
    // Loads the jTDS driver so DriverManager can resolve jdbc:jtds URLs.
    Class.forName("net.sourceforge.jtds.jdbc.Driver");
  }

  static int port(String printed) {
    // Keeps only the digits after 'Local port: ', and (?s) lets the match span lines:
    // 'Starting...\nLocal port: 51234\n' gives 51234. If the phrase is missing, the whole text is
    // left and parseInt throws NumberFormatException.
    return Integer.parseInt(printed.replaceAll("(?s).*Local port: (\\d+).*", "$1"));
  }

  @AfterAll
  static void stop() throws Exception {
    console.stop();
    mongo.shutdownNow();
  }

  /** Runs the command line on the console and returns what it printed. */
  static String console(DriverConsole target, String... args) throws Exception {
    // The real stdout is kept so the finally block can restore it even when parsing or running
    // throws; otherwise later tests would print into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      // The last argument is the product name, which reappears in the start-up message and in the
      // unsupported-protocol error checked below.
      CommandLineParser.run(target, CommandLineParser.parse(args), "MongoDB Remoting");
    } finally {
      System.setOut(out);
    }
    // Decodes with the same UTF-8 charset the capturing PrintStream was created with.
    return printed.toString("UTF-8");
  }

  static Connection jtds(String database, String password) throws SQLException {
    // prepareSQL=2 has jTDS send prepared statements through sp_executesql. The user is always sa;
    // only the database and password vary.
    return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + port + "/" + database + ";prepareSQL=2", "sa", password);
  }

  @Test
  void startsFromTheCommandLineLogsAndEnforcesLimits() throws Exception {
    // A separate console with its own limits, so the shared server is unaffected. It is stopped in
    // finally even when an assertion fails.
    DriverConsole limited = new DriverConsole();
    String started = console(limited, "-protocol", "TDS", "-port", "0", "-connection", connection, "-user", "sa", "-password", "secret",
        "-logfile", log.toString(), "-verbosity", "2", "-maxconnections", "1", "-sessiontimeout", "1");
    assertTrue(started.contains(MessageResources.format(MessageResources.MSG_SERVER_STARTING, "MongoDB Remoting")), started);
    int limitedPort = port(started);
    try {
      // the session timeout closes a connection that does not log in
      try (Socket idle = new Socket("127.0.0.1", limitedPort)) {
        // read returns -1 only at end of stream, so this waits until the server closes a socket
        // that never sent a login.
        assertEquals(-1, idle.getInputStream().read());
      }
      String url = "jdbc:jtds:sqlserver://127.0.0.1:" + limitedPort + "/test";
      try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
        // With -maxconnections 1 and one session still open, a second login must fail; closing c
        // afterwards frees the slot.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "secret"));
      }
    } finally {
      limited.stop();
    }
    String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
    // Each message is formatted with an empty last value and its final period removed. The text
    // before that value must then appear in the log, whatever the real value was.
    assertTrue(text.contains(MessageResources.format(MessageResources.MSG_INCOMING_CONNECTION, "127.0.0.1", "").replaceFirst("\\.$", "")), text);
    assertTrue(text.contains(MessageResources.format(MessageResources.MSG_USER_CONNECTED, "sa", "127.0.0.1", "").replaceFirst("\\.$", "")), text);
  }

  @Test
  void testOptionConnectsThroughTheDriver() throws Exception {
    // -test only connects through the driver and prints the OK message. Nothing listens on Port=1,
    // so the second run prints an error instead of throwing.
    assertEquals(MessageResources.format(MessageResources.MSG_CONNECTION_TEST_OK), console(new DriverConsole(), "-connection", connection, "-test").trim());
    String failed = console(new DriverConsole(), "-connection", "Server=127.0.0.1;Port=1;Database=test", "-test");
    assertTrue(failed.startsWith("Error: "), failed);
  }

  @Test
  void loginAcceptsTheServedDatabaseAndRefusesOthers() throws Exception {
    try (Connection c = jtds("test", "secret")) {
      assertEquals("test", c.getCatalog());
      // The product name in the metadata is the one passed to CommandLineParser.run.
      assertEquals("MongoDB Remoting", c.getMetaData().getDatabaseProductName());
    }
    SQLException wrong = assertThrows(SQLException.class, () -> jtds("test", "nope"));
    assertTrue(wrong.getMessage().contains("Login failed for user 'sa'."), wrong.getMessage());
    SQLException missing = assertThrows(SQLException.class, () -> jtds("other", "secret"));
    // A database missing from remoting.properties is refused at login, and the server's message
    // reaches the client unchanged.
    assertEquals(MessageResources.format(MessageResources.ERROR_DATABASE_MISSING, "other"), missing.getMessage());
  }

  @Test
  void failedQueryThenGoodOneOnTheSameConnection() throws Exception {
    try (Connection c = jtds("test", "secret"); Statement s = c.createStatement()) {
      // without a licence the driver's check refuses, and the client gets it as an ERROR token
      SQLException refused = assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM people"));
      assertTrue(refused.getMessage().startsWith("Could not find a valid license"), refused.getMessage());
      // The prepared form of the query fails the same way.
      try (PreparedStatement p = c.prepareStatement("SELECT name FROM people WHERE age = ?")) {
        p.setInt(1, 31);
        assertThrows(SQLException.class, p::executeQuery);
      }
      // An unsupported procedure call fails with a message that names the procedure.
      assertTrue(assertThrows(SQLException.class, () -> c.prepareCall("{call sp_tables}").execute()).getMessage().contains("sp_tables"));
      // After three failures the same connection still answers @@MAX_PRECISION. An error therefore
      // ends only its own request, not the session.
      try (ResultSet rs = s.executeQuery("SELECT @@MAX_PRECISION")) {
        assertTrue(rs.next());
        assertEquals(38, rs.getInt(1));
      }
    }
  }

  @Test
  void otherProtocolsAndServiceOptionsAreRefused() throws Exception {
    // With no -protocol option the console is expected to use MYSQL, which is refused with a
    // message naming the product.
    assertEquals(MessageResources.format(MessageResources.ERROR_PROTOCOL_UNSUPPORTED, "MYSQL", "MongoDB Remoting"),
        console(new DriverConsole(), "-connection", connection).trim());
    // Installing a service is refused with the generic unsupported message.
    assertEquals(MessageResources.format(MessageResources.ERROR_UNSUPPORTED), console(new DriverConsole(), "-installservice").trim());
  }

  /** A channel that keeps the packets' data, for EncryptedDataWriter called behind the licence check. */
  static class Capture implements Channel {
    /**
     * Holds every sent packet after reparsing it. merge gives back the whole payload, and
     * isLastFinal tells whether the end-of-message packet has arrived.
     */
    final RecordBuffer packets = new RecordBuffer();
    final long version;
    final BaseConnection conn;
    /**
     * Number of packets sent so far, which is also the id of the last one, because send
     * pre-increments it from 1.
     */
    int count;

    Capture(long version) throws SQLException {
      this.version = version;
      // Each capture opens its own driver connection to the seeded database, and the tests close
      // it when done.
      this.conn = (BaseConnection) DriverManager.getConnection("jdbc:mongodb:" + connection);
    }

    public void setRunningStatement(Object statement) {
    }

    public boolean isDone() {
      return false;
    }

    public long getTdsVersion() {
      return version;
    }

    public BaseConnection getConnection() {
      return conn;
    }

    public int getPacketSize() {
      // A 64-byte packet size splits even a small result into several packets, which the streaming
      // test checks through count.
      return 64;
    }

    public void send(short type, byte[] data, int offset, int length, boolean last) {
      // Wraps the slice in a real packet, with EOM status only on the last one and a rising id,
      // then parses it back. The header is thus built and read before the data is stored.
      packets.add(TokenCodec.parsePacket(TokenCodec.buildPacketFromRange(type, last ? TokenCodec.STATUS_EOM : 0, (short) 0,
          (short) ++count, data, offset, length)));
    }
  }

  /** The tokens of a response, read with TokenCodec's client side: columns, row values and the rest. */
  static List<Object> read(byte[] data, long version) throws Exception {
    ByteStringDecoder r = new ByteStringDecoder(data);
    List<Object> tokens = new ArrayList<Object>();
    // Set by the latest COLMETADATA token. Row tokens need it for each column's type, so a row
    // before any metadata would fail on columns.length.
    ColumnMetadata[] columns = null;
    while (r.hasRemaining()) {
      byte type = (byte) r.readUnsignedByte();
      if (type == TokenCodec.TOKEN_COLMETADATA) {
        tokens.add(columns = TokenCodec.parseColMetadata(r, version).columns);
      } else if (type == TokenCodec.TOKEN_ROW) {
        // Each row gets a fresh array sized to the column count, so rows already added to tokens
        // are not overwritten.
        tokens.add(((ReturnValueRow) TokenCodec.parseRow(r, columns, new Object[columns.length], version)).values);
      } else if (type == TokenCodec.TOKEN_NBCROW) {
        tokens.add(((NullBitmapRow) TokenCodec.parseNbcRow(r, columns, new Object[columns.length], version)).values);
      } else if (type == TokenCodec.TOKEN_RETURNSTATUS) {
        tokens.add(TokenCodec.parseReturnStatus(r));
      } else if (type == TokenCodec.TOKEN_RETURNVALUE) {
        tokens.add(TokenCodec.parseReturnValue(r, version));
      } else {
        // Any other token must be one of the three done tokens; the message names the unexpected
        // type byte.
        assertTrue(type == TokenCodec.TOKEN_DONE || type == TokenCodec.TOKEN_DONEINPROC || type == TokenCodec.TOKEN_DONEPROC, "token " + type);
        tokens.add(TokenCodec.parseDone(r, version));
      }
    }
    return tokens;
  }

  @Test
  void encodeStreamsAResultInPackets() throws Exception {
    // Uses a TDS 7.1 revision 1 client. The type mapper ignores precision and scale and maps the
    // JDBC type code alone.
    Capture channel = new Capture(TokenCodec.TDS_VERSION_71_REV1);
    new EncryptedDataWriter(channel, (type, precision, scale) -> TypeInfo.of((short) type))
        .encode(channel, SqlStatement.parse("SELECT name, age FROM people ORDER BY age"), null);
    // count > 1 shows the 64-byte packet size split the response, and isLastFinal shows the last
    // packet carried EOM.
    assertTrue(channel.count > 1 && channel.packets.isLastFinal());
    List<Object> tokens = read(channel.packets.merge().payload, channel.version);
    // Expected order: metadata, the two rows sorted by age (31, then 40), a done token with 2
    // rows, return status 0, return value 1, and a final done token.
    assertEquals("name", ((ColumnMetadata[]) tokens.get(0))[0].name);
    assertEquals("ann", ((Object[]) tokens.get(1))[0]);
    assertEquals(40, ((Number) ((Object[]) tokens.get(2))[1]).intValue());
    assertEquals(2, ((DoneToken) tokens.get(3)).rowCount);
    assertEquals(0, ((RowCountToken) tokens.get(4)).value);
    assertEquals(1, ((ReturnValueToken) tokens.get(5)).value);
    assertEquals(0xE0, ((DoneToken) tokens.get(6)).currentCommand);
    channel.conn.close();
    // Only the columns of a prepared statement, from its metadata.
    Capture columns = new Capture(TokenCodec.TDS_VERSION_71_REV1);
    new EncryptedDataWriter(columns, (type, precision, scale) -> TypeInfo.of((short) type))
        .encodeMetadata(columns, SqlStatement.parse("SELECT name, age FROM people WHERE age > ?"), null);
    ByteStringDecoder r = new ByteStringDecoder(columns.packets.merge().payload);
    assertEquals(TokenCodec.TOKEN_COLMETADATA, (byte) r.readUnsignedByte());
    ColumnMetadata[] described = TokenCodec.parseColMetadata(r, columns.version).columns;
    assertEquals("age", described[1].name);
    // The age column's type must match what the mapper gives for java.sql.Types.INTEGER.
    assertEquals(TypeInfo.of((short) java.sql.Types.INTEGER).type, described[1].typeInfo.type);
    columns.conn.close();
  }

  @Test
  void encodeRunsACallWithUnnamedParameters(@TempDir Path dir) throws Exception {
    // Uses TDS 7.4 this time. The two ColumnInfo values are bound by position to the call's ?
    // markers.
    Capture channel = new Capture(TokenCodec.TDS_VERSION_74);
    ColumnInfo table = new ColumnInfo(), file = new ColumnInfo();
    table.value = "people";
    // The schema file goes into JUnit's temporary directory, which is removed after the test.
    file.value = dir.resolve("people.rsd").toString();
    new EncryptedDataWriter(channel, (type, precision, scale) -> TypeInfo.of((short) type))
        .encode(channel, SqlStatement.parse("{call CreateSchema(?, ?)}"), new Object[]{table, file});
    // Token 0 is the column metadata, so index 1 is the first row, and its first value reports the
    // call's outcome.
    assertEquals("success", ((Object[]) read(channel.packets.merge().payload, channel.version).get(1))[0]);
    channel.conn.close();
  }

  @Test
  void nullInARowOfEightColumns() throws Exception {
    Capture channel = new Capture(TokenCodec.TDS_VERSION_74);
    new EncryptedDataWriter(channel, (type, precision, scale) -> TypeInfo.of((short) type))
        .encode(channel, SqlStatement.parse("SELECT a, b, c, d, e, f, g, h FROM eight"), null);
    List<Object> tokens = read(channel.packets.merge().payload, channel.version);
    Object[] first = (Object[]) tokens.get(1);
    Object[] second = (Object[]) tokens.get(2);
    // Rows follow the collection order. The first row has no h, so h is null while g holds 7. The
    // second has all eight fields. The third has only a text a, which must come back null.
    assertNull(first[7]);
    assertEquals(7, ((Number) first[6]).intValue());
    assertEquals(8, ((Number) second[7]).intValue());
    assertNull(((Object[]) tokens.get(3))[0]);
    // All three rows are counted, including the mostly empty one.
    assertEquals(3, ((DoneToken) tokens.get(4)).rowCount);
    channel.conn.close();
  }

  @Test
  void ntextColumnBefore72AndInAnNbcRow() throws Exception {
    // An NTEXT column built by hand, with the largest length and the default collation. No query
    // is needed, so the writer gets null for its mapper.
    TypeInfo ntext = new TypeInfo();
    ntext.type = TokenCodec.TYPE_NTEXT;
    ntext.maxLength = 0x7FFFFFFF;
    ntext.collation = CollationFactory.DEFAULT;
    ColumnMetadata[] columns = {new ColumnMetadata(0, 1, ntext, new String[]{"dbo", "notes"}, "note")};
    // Runs once before 7.2 and once at 7.4, because the table name encoding differs between them.
    for (long version : new long[]{TokenCodec.TDS_VERSION_71_REV1, TokenCodec.TDS_VERSION_74}) {
      Capture channel = new Capture(version);
      EncryptedDataWriter writer = new EncryptedDataWriter(channel, null);
      TokenOutputStream out = new TokenOutputStream();
      // Writes the metadata, then the row body, then calls writeSegment with the final flag, which
      // sends the buffered tokens as tabular-result packets. Rows can only be parsed after their
      // metadata.
      writer.writeColumns(channel, null, columns, out);
      writer.writeBody(channel, new EncodedContent(columns, List.of(new Object[][]{{"ntext value"}}), null), out, true);
      writer.writeSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, out, true);
      List<Object> tokens = read(channel.packets.merge().payload, version);
      // before 7.2 the table name is one US_VARCHAR, from 7.2 a count of parts
      assertEquals(version < TokenCodec.TDS_VERSION_72 ? 1 : 2, ((ColumnMetadata[]) tokens.get(0))[0].tableParts.length);
      assertEquals("ntext value", ((Object[]) tokens.get(1))[0]);
      channel.conn.close();
    }
  }

  static void send(Socket s, short type, byte[] data, int offset, int length, int id, boolean last) throws Exception {
    // Sends data[offset, offset+length) as one packet with the given id. Only the last packet has
    // EOM status, so the server waits for more before acting.
    s.getOutputStream().write(TokenCodec.buildPacketFromRange(type, last ? TokenCodec.STATUS_EOM : 0, (short) 0, (short) id, data, offset, length));
  }

  static byte[] receive(Socket s) throws Exception {
    RecordBuffer parts = new RecordBuffer();
    InputStream in = s.getInputStream();
    // Reads whole packets until one carries end-of-message status, then joins their payloads.
    while (!parts.isLastFinal()) {
      byte[] header = in.readNBytes(8);
      // Bytes 2 and 3 of the 8-byte header hold the packet length, header included, in big-endian
      // order. For example, 0x01 0x00 gives 256, so 248 more bytes follow.
      byte[] packet = new byte[(header[2] & 0xFF) << 8 | (header[3] & 0xFF)];
      System.arraycopy(header, 0, packet, 0, 8);
      in.readNBytes(packet, 8, packet.length - 8);
      parts.add(TokenCodec.parsePacket(packet));
    }
    return parts.merge().payload;
  }

  @Test
  void clientSideLogsInAndReadsABatchSentInPartsOutOfOrder() throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      TokenOutputStream prelogin = new TokenOutputStream();
      TokenCodec.writePrelogin(prelogin, 0x0F000000, (short) 0, false);
      send(s, TokenCodec.PACKET_PRELOGIN, prelogin.toByteArray(), 0, prelogin.size(), 1, true);
      // The server's prelogin reply must report ENCRYPT_NOT_SUPPORTED, so the login that follows
      // goes in clear.
      assertEquals(TokenCodec.ENCRYPT_NOT_SUPPORTED, TokenCodec.parsePrelogin(new ByteStringDecoder(receive(s))).encryption);
      PacketWriter login = new PacketWriter();
      // LOGIN7 for TDS 7.4 as sa with password secret into database test, the same credentials the
      // config grants.
      TokenCodec.writeLogin7(login, TokenCodec.TDS_VERSION_74, 4096, 7, 1, 0, (byte) 0xE0, (byte) 3, (byte) 0, (byte) 0, 0, new byte[4],
          "host", "sa", "secret", "app", "127.0.0.1", "lib", "", "test", new byte[6]);
      send(s, TokenCodec.PACKET_LOGIN7, login.toByteArray(), 0, login.size(), 1, true);
      // The login reply must acknowledge 7.4 and carry no error tokens.
      ResultBundle bundle = TokenCodec.parseLoginResponse(new ByteStringDecoder(receive(s)), TokenCodec.TDS_VERSION_74);
      assertEquals(TokenCodec.TDS_VERSION_74, bundle.loginAck.tdsVersion);
      assertTrue(bundle.errors.isEmpty());
      // ALL_HEADERS with the transaction descriptor, then the SQL; sent as packets 3, 1, 2, 4
      PacketWriter batch = new PacketWriter();
      // Total ALL_HEADERS length: these 4 bytes plus one 18-byte header.
      batch.writeInt(22);
      TokenCodec.writeDataBlock(batch, 18, 2, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0});
      // The SQL is 13 characters, so 26 bytes in UTF-16LE, which makes b 22 + 26 = 48 bytes long.
      batch.write("SELECT @@SPID".getBytes(StandardCharsets.UTF_16LE));
      byte[] b = batch.toByteArray();
      // The slices [25,35), [0,15), [15,25) and [35,48) cover b exactly once but arrive with ids
      // 3, 1, 2 and 4. Only ordering them by id rebuilds the batch.
      send(s, TokenCodec.PACKET_SQL_BATCH, b, 25, 10, 3, false);
      send(s, TokenCodec.PACKET_SQL_BATCH, b, 0, 15, 1, false);
      send(s, TokenCodec.PACKET_SQL_BATCH, b, 15, 10, 2, false);
      send(s, TokenCodec.PACKET_SQL_BATCH, b, 35, b.length - 35, 4, true);
      List<Object> tokens = read(receive(s), TokenCodec.TDS_VERSION_74);
      // A SPID of at least 51 is expected; index 1 is the single row after the metadata.
      assertTrue(((Number) ((Object[]) tokens.get(1))[0]).intValue() >= 51);
      assertEquals(1, ((DoneToken) tokens.get(2)).rowCount);
      // again after 150 spaces, in 1-byte packets numbered as clients do past 255: 1..255, 0, 1, ...
      TokenOutputStream longer = new TokenOutputStream();
      // Reuses the 22-byte ALL_HEADERS prefix of the first batch.
      longer.write(b, 0, 22);
      longer.write((" ".repeat(150) + "SELECT @@SPID").getBytes(StandardCharsets.UTF_16LE));
      // 150 spaces plus 13 characters make 163 UTF-16LE characters, or 326 bytes, so b is now 348
      // bytes.
      b = longer.toByteArray();
      for (int i = 0; i < b.length; i++) {
        // Sends one byte per packet. Ids run from 1 to 255, wrap to 0 and end at 348 % 256 = 92,
        // so the server must accept ids that repeat after wrapping.
        send(s, TokenCodec.PACKET_SQL_BATCH, b, i, 1, (i + 1) % 256, i == b.length - 1);
      }
      // Only the last packet carries EOM, and the single row is counted once.
      assertEquals(1, ((DoneToken) read(receive(s), TokenCodec.TDS_VERSION_74).get(2)).rowCount);
    }
  }
}
