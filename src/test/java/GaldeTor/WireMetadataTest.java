/*
 * Seeds a MemoryBackend directly with the databases shop, hr and nest, and binds it on a free
 * local port shared by all tests. The tests check what the driver reports about it: catalogs,
 * schemas, tables, columns, primary keys and inferred types through JDBC metadata, nested and
 * aggregate columns through statements, and the effect of connection properties through a
 * MongoDataProvider built by provider. Two tests skip the shared server. One sends a failing
 * command on a raw ServerConnection; the other starts its own TLS server with a fresh self-signed
 * certificate.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.sql.*;
import java.util.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.*;

/**
 * Metadata over the wire against an in-process mongo-java-server holding two collections in two
 * databases, with nested fields and mixed types.
 */
class WireMetadataTest {
  static MongoServer server;
  static int port;

  @BeforeAll
  static void start() {
    MemoryBackend backend = new MemoryBackend();
    // In shop.people, age is an integer in three documents, a long in one and text in one. Only
    // one document has addr and tags, and only the last two have since.
    MongoCollection<?> people = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("people");
    people.addDocument(new Document("name", "ann").append("age", 31)
        .append("addr", new Document("city", "Oslo").append("zip", 1234)).append("tags", Arrays.asList("a", "b")));
    people.addDocument(new Document("name", "bob").append("age", "unknown"));
    people.addDocument(new Document("name", "cy").append("age", 5L));
    people.addDocument(new Document("name", "dee").append("age", 7).append("since", "2020"));
    people.addDocument(new Document("name", "eve").append("age", 9).append("since", "2021"));
    // hr.staff has a single document with one double field.
    backend.resolveDatabase("hr").createCollectionOrThrowIfExists("staff").addDocument(new Document("rate", 1.5));
    MongoCollection<?> nest = backend.resolveDatabase("nest").createCollectionOrThrowIfExists("people");
    // In nest.people, address is a document in one row and null in the other, and phone is a
    // document in one row and text in the other.
    nest.addDocument(new Document("_id", 1).append("address", new Document("city", "Bergen")).append("phone", new Document("home", "55")));
    nest.addDocument(new Document("_id", 2).append("address", null).append("phone", "none"));
    nest = backend.resolveDatabase("nest").createCollectionOrThrowIfExists("orders");
    // nest.orders has two timestamps, integer n and double p, for the aggregate test.
    nest.addDocument(new Document("when", java.time.Instant.ofEpochMilli(1483488000000L)).append("n", 2).append("p", 1.5));
    nest.addDocument(new Document("when", java.time.Instant.ofEpochMilli(1483401600000L)).append("n", 3).append("p", 2.0));
    server = new MongoServer(backend);
    // Port 0 picks a free port; the actual port is read back for the tests.
    server.bind("127.0.0.1", 0);
    port = server.getLocalAddress().getPort();
  }

  @AfterAll
  static void stop() {
    server.shutdownNow();
  }

  static MongoDataProvider provider(String... properties) throws Exception {
    MongoConnection conn = new MongoConnection();
    conn.setProperty("Server", "127.0.0.1");
    conn.setProperty("Port", "" + port);
    // Extra properties come as name/value pairs set after Server and Port, so a Port pair replaces
    // the shared server's port, as the TLS test needs.
    for (int i = 0; i < properties.length; i += 2) {
      conn.setProperty(properties[i], properties[i + 1]);
    }
    MongoDataProvider provider = new MongoDataProvider();
    provider.setConnection(conn);
    // connect opens the provider, and every caller must disconnect it.
    provider.connect();
    return provider;
  }

  static Map<String, String> columns(MongoDataProvider p, String schema, String table) throws Exception {
    Map<String, String> types = new LinkedHashMap<>();
    for (ColumnMetadata c : p.getColumns(null, schema, table)) {
      // Maps each column name to 'typeName/sqlType'; the LinkedHashMap keeps the provider's column
      // order.
      types.put(c.getSchema().getName(), c.getSchema().getTypeName() + "/" + c.getSchema().getSqlType());
    }
    return types;
  }

  static List<String> values(ResultSet rs, String... labels) throws SQLException {
    List<String> list = new ArrayList<>();
    while (rs.next()) {
      StringBuilder sb = new StringBuilder();
      for (String label : labels) {
        // Labels are joined with '|', for example 'rate|double|8' for three labels.
        sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(label));
      }
      list.add(sb.toString());
    }
    // The result set is closed here, so callers always pass a fresh one.
    rs.close();
    return list;
  }

  @Test
  void metadataThroughJdbc() throws Exception {
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
    try (Connection conn = DriverManager.getConnection("jdbc:mongodb:Server=127.0.0.1;Port=" + port
        + ";FlattenArrays=2;TypeDetectionScheme=RowScan")) {
      DatabaseMetaData md = conn.getMetaData();
      // The driver reports a single catalog named MongoDB, with each database as a schema under
      // it.
      assertEquals(List.of("MongoDB"), values(md.getCatalogs(), "TABLE_CAT"));
      assertTrue(values(md.getSchemas(), "TABLE_CATALOG", "TABLE_SCHEM").containsAll(List.of("MongoDB|shop", "MongoDB|hr")));
      assertTrue(values(md.getTables(null, null, "%", null), "TABLE_SCHEM", "TABLE_NAME").containsAll(List.of("shop|people", "hr|staff")));
      // Patterns follow LIKE rules: h_ matches hr and %f matches staff, so only staff is listed.
      assertEquals(List.of("staff"), values(md.getTables("MongoDB", "h_", "%f", new String[] {"TABLE"}), "TABLE_NAME"));
      // An unknown catalog gives an empty list rather than an error.
      assertEquals(List.of(), values(md.getTables("other", null, null, null), "TABLE_NAME"));

      // DATA_TYPE holds java.sql.Types codes: 4 is INTEGER, 12 is VARCHAR and 8 is DOUBLE.
      // ObjectId ids are reported as VARCHAR.
      List<String> cols = values(md.getColumns(null, "shop", "people", null), "COLUMN_NAME", "TYPE_NAME", "DATA_TYPE");
      // age: 3 integers, 1 long, 1 string; the dominant type wins.
      assertTrue(cols.containsAll(List.of("age|integer|4", "addr.city|string|12", "addr.zip|integer|4", "tags.1|string|12",
          "_id|bson:ObjectId|12")), cols.toString());
      // The column pattern r% keeps only rate.
      assertEquals(List.of("rate|double|8"), values(md.getColumns(null, "hr", "staff", "r%"), "COLUMN_NAME", "TYPE_NAME", "DATA_TYPE"));
      // a_e matches only age, which is reported at ordinal position 2.
      assertEquals(List.of("age|2"), values(md.getColumns(null, "shop", "people", "a_e"), "COLUMN_NAME", "ORDINAL_POSITION"));
      // _id is the table's one-column primary key.
      assertEquals(List.of("people|_id|1"), values(md.getPrimaryKeys(null, "shop", "people"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
    }
  }

  @Test
  void nestedFieldsAndAggregatesThroughStatements() throws Exception {
    Class.forName("cdata.jdbc.mongodb.MongoDBDriver");
    try (cdata.jdbc.mongodb.MongoDBConnection conn = (cdata.jdbc.mongodb.MongoDBConnection) DriverManager.getConnection(
        "jdbc:mongodb:Server=127.0.0.1;Port=" + port + ";Database=nest"); Statement st = conn.createClassFactory().createStatement(conn)) {
      // Runs on the nest database; the row with _id 1 has every nested field filled.
      ResultSet rs = st.executeQuery("SELECT * FROM people WHERE _id = 1");
      // address is null in one document and a document in the other: no column of its own.
      assertEquals(4, rs.getMetaData().getColumnCount());
      // phone is a column (text in one document) and so is phone.home inside it.
      assertEquals(List.of("Bergen|55"), values(rs, "address.city", "phone.home"));
      // when is quoted in brackets. The expected types are long for COUNT and SUM, and double for
      // AVG.
      rs = st.executeQuery("SELECT MAX([when]) AS w, COUNT(*) AS c, SUM(n) AS s, AVG(p) AS a FROM orders");
      assertEquals("long/long/double", rs.getMetaData().getColumnTypeName(2) + "/" + rs.getMetaData().getColumnTypeName(3)
          + "/" + rs.getMetaData().getColumnTypeName(4));
      assertTrue(rs.next());
      // MAX must pick the later of the two timestamps.
      assertEquals(1483488000000L, rs.getTimestamp("w").getTime());
    }
  }

  @Test
  void databasePropertyAndFlatteningOptions() throws Exception {
    // Database=shop limits the provider to that one catalog, and FlattenObjects=false keeps
    // documents and arrays as single columns.
    MongoDataProvider p = provider("Database", "shop", "FlattenObjects", "false", "TypeDetectionScheme", "RowScan");
    try {
      CatalogInfo[] catalogs = p.getCatalogs(null);
      assertEquals(1, catalogs.length);
      assertEquals("shop", catalogs[0].getName());
      // shop holds only one table.
      assertEquals("people", p.getTables(null, null)[0].getName());
      Map<String, String> cols = columns(p, null, "people");
      assertEquals("bson:Document/12", cols.get("addr"));
      assertEquals("bson:Array/12", cols.get("tags"));
      assertFalse(cols.containsKey("addr.city"));
    } finally {
      p.disconnect();
    }
  }

  @Test
  void recentTypeDetectionSamplesTheNewestDocuments() throws Exception {
    // RowScanDepth=2 with Recent samples only the two newest documents, so fields that appear only
    // in older ones are not reported.
    MongoDataProvider p = provider("RowScanDepth", "2", "TypeDetectionScheme", "RowScan,Recent");
    try {
      // Only dee and eve are sampled: the fields of ann's document are not seen.
      Map<String, String> cols = columns(p, "shop", "people");
      // since appears as text in both sampled documents.
      assertEquals("string/12", cols.get("since"));
      assertFalse(cols.containsKey("addr.city"), cols.toString());
    } finally {
      p.disconnect();
    }
  }

  @Test
  void failedCommandEndsTheReadWhenTheServerCloses() throws Exception {
    MongoConnection conn = new MongoConnection();
    conn.setProperty("server", "127.0.0.1");
    conn.setProperty("port", "" + port);
    // A raw server connection built from the same settings the driver would use.
    ServerConnection server = new ServerConnection(ConnectionSettings.from(conn), conn.getConnectionId());
    server.open();
    // Targets the command collection, so the query document is sent as a command, and the server
    // rejects the unknown name.
    CommandRequest request = new CommandRequest("shop", SystemConstants.COMMAND_COLLECTION, false);
    request.limit = -1;
    request.query = SystemConstants.toQuery("{noSuchCommand: 1}");
    long start = System.currentTimeMillis();
    // The failed reply must surface as DecodeException within 5000 ms, not after a read waits on
    // the socket, and must leave the connection closed.
    assertThrows(DecodeException.class, () -> new CursorResultSet(server, request, new FieldSelector(server.getSettings(), FieldRef.of("ok", "ok"))));
    assertTrue(System.currentTimeMillis() - start < 5000);
    assertTrue(server.isClosed());
  }

  @Test
  void tlsAcceptsOnlyTheGivenServerCertificate() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    KeyPair kp = g.generateKeyPair();
    X500Name cn = new X500Name("CN=127.0.0.1");
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(cn, BigInteger.ONE,
        new java.util.Date(0), new java.util.Date(System.currentTimeMillis() + 3600000), cn, kp.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    MongoServer tls = new MongoServer(new MemoryBackend());
    // The TLS server presents this key and certificate.
    tls.enableSsl(kp.getPrivate(), null, cert);
    tls.bind("127.0.0.1", 0);
    String tlsPort = "" + tls.getLocalAddress().getPort();
    try {
      // PEM text built from the DER encoding with MIME Base64, which breaks lines every 76
      // characters.
      String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
      // Passing the certificate as SSLServerCert lets the handshake succeed.
      provider("Port", tlsPort, "UseSSL", "true", "SSLServerCert", pem).disconnect();
      // Without it, the self-signed certificate is not trusted and connecting fails in the TLS
      // handshake.
      OpException ex = assertThrows(OpException.class, () -> provider("Port", tlsPort, "UseSSL", "true"));
      assertTrue(ex.getMessage().contains("TLS handshake"), ex.getMessage());
    } finally {
      tls.shutdownNow();
    }
  }
}
