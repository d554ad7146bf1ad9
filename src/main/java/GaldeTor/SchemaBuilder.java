/*
 * Builds ColumnSchema arrays for queries and tables by sampling documents, parses connection
 * strings, and renders a table's schema as script XML. Instance methods reuse the ServerConnection
 * handed in. The static helpers open a private ServerConnection through open(), use it for one
 * metadata call, and close it in a finally block. Column typing always passes through SchemaStats:
 * a metadata object gathers stats from sampled documents, and MongoMetadataBase turns them into
 * columns.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Connection-string parsing; and, as an instance, the result columns of a query, typed from
 * sampled documents.
 */
public class SchemaBuilder {
  private ServerConnection serverConnection;
  private DbConnection connection;

  /**
   * Samples documents through the server connection; the connection gives the catalog.
   */
  public SchemaBuilder(ServerConnection serverConnection, DbConnection connection) {
    this.serverConnection = serverConnection;
    this.connection = connection;
  }

  /**
   * The result columns of a query on the table, in the table's database: the select list typed
   * from sampled documents, or every sampled column for SELECT * (or no query). An array table
   * ("orders.items") samples the array's elements.
   */
  public ColumnSchema[] build(CollectionRef table, AbstractQueryBase query) {
    // An array table needs the namespace-aware metadata, so that the stats describe the array's
    // elements instead of the parent documents.
    CollectionMetadata metadata = NamespaceRef.find(table, connection) != null
        ? new NamespaceMetadata(serverConnection, connection.getCatalog())
        : new CollectionMetadata(serverConnection, connection.getCatalog());
    SchemaStats stats = metadata.getStats(table.getDatabase(), table.getName());
    // getColumns() leaves out *, so a bare SELECT * has an empty list here and takes the
    // every-sampled-column branch, just like a null query.
    List<ColumnSchema> list = query == null || query.getColumns().isEmpty()
        ? MongoMetadataBase.buildColumnsFromTypes(stats, connection.getCatalog(), table.getDatabase())
        : MongoMetadataBase.buildColumns(connection.getCatalog(), table.getDatabase(), query.getColumns(), table, stats);
    // A * beside other items stands at its place in the select list for every sampled column.
    if (query instanceof SelectQuery && !query.getColumns().isEmpty() && ((SelectQuery) query).indexOfAllColumns() >= 0) {
      // The index of * in the expressions equals the number of items before it in the columns
      // list. For SELECT a, *, b the columns are [a, b] and * is at 1, so the sampled columns go
      // between a and b. Only the first * is expanded.
      list.addAll(((SelectQuery) query).indexOfAllColumns(), MongoMetadataBase.buildColumnsFromTypes(stats, connection.getCatalog(), table.getDatabase()));
    }
    return list.toArray(new ColumnSchema[0]);
  }

  /**
   * The columns of the documents an aggregate pipeline (JSON text) returns on the table, typed from
   * the first batch of its results.
   */
  public ColumnSchema[] build(CollectionRef table, String pipeline) {
    // The command targets the command collection of the table's database with an empty cursor
    // document, so rows arrive in cursor.firstBatch. No further batches are fetched, so only those
    // rows are sampled.
    String command = "{aggregate: " + ExceptionFormatter.formatString(table.getName(), true) + ", pipeline: " + pipeline + ", cursor: {}}";
    List<DocumentNode> rows = new ArrayList<DocumentNode>();
    for (DocumentNode reply : new QueryResultReader(serverConnection, table.getDatabase() + "." + SystemConstants.COMMAND_COLLECTION, command).getResults()) {
      // A reply without a cursor or firstBatch contributes no rows instead of failing.
      DocumentNode batch = reply.get("cursor") == null ? null : reply.get("cursor").get("firstBatch");
      for (DocumentNode row : batch == null ? new ArrayList<DocumentNode>() : batch.children) {
        // Each document is a row: its fields are named from it, not from the reply.
        row.name = null;
        row.parent = null;
        rows.add(row);
      }
    }
    // Stats come from the collected rows, not from a fresh sample of the collection.
    SchemaStats stats = new CollectionMetadata(serverConnection, connection.getCatalog()).statsOf(table.getName(), rows);
    return MongoMetadataBase.buildColumnsFromTypes(stats, connection.getCatalog(), table.getDatabase()).toArray(new ColumnSchema[0]);
  }

  /**
   * Parses "key=value;key='value;with;semicolons';..." into a table. A value may be quoted with '
   * or " (a doubled quote inside stands for one); keys and unquoted values are trimmed; empty
   * pairs are skipped. A pair without '=' is an error.
   */
  public static Hashtable<String, String> parse(String text) throws OpException {
    Hashtable<String, String> props = new Hashtable<String, String>();
    if (text == null) {
      return props;
    }
    // i always points at the start of the next pair; each pass of the loop consumes one pair and
    // its trailing semicolon.
    int i = 0;
    int n = text.length();
    while (i < n) {
      int eq = text.indexOf('=', i);
      int semi = text.indexOf(';', i);
      // A semicolon before the next '=' ends a pair that has no value. Blank text there, as in
      // ";;a=1", is skipped; anything else is an error.
      if (semi >= 0 && (eq < 0 || semi < eq)) {
        if (text.substring(i, semi).trim().length() > 0) {
          throw new OpException("SchemaBuilder", "Invalid connection string: '" + text.substring(i, semi).trim() + "' has no value.");
        }
        i = semi + 1;
        continue;
      }
      // No '=' remains, so only trailing blanks may follow.
      if (eq < 0) {
        if (text.substring(i).trim().length() > 0) {
          throw new OpException("SchemaBuilder", "Invalid connection string: '" + text.substring(i).trim() + "' has no value.");
        }
        break;
      }
      String key = text.substring(i, eq).trim();
      i = eq + 1;
      // Only spaces are skipped here, so a quote preceded by a tab is read as part of an unquoted
      // value.
      while (i < n && text.charAt(i) == ' ') {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
        char q = text.charAt(i++);
        while (true) {
          if (i >= n) {
            throw new OpException("SchemaBuilder", "Invalid connection string: unclosed quote in the value of '" + key + "'.");
          }
          char c = text.charAt(i++);
          // A doubled quote character inside the quotes stands for one: 'it''s' yields it's.
          if (c == q) {
            if (i < n && text.charAt(i) == q) {
              value.append(q);
              i++;
              continue;
            }
            break;
          }
          value.append(c);
        }
        // Anything between the closing quote and the next semicolon is dropped: in a='x' y;b=1 the
        // value of a is x.
        int end = text.indexOf(';', i);
        i = end < 0 ? n : end + 1;
      } else {
        int end = text.indexOf(';', i);
        value.append(text, i, end < 0 ? n : end);
        i = end < 0 ? n : end + 1;
      }
      // The value is trimmed whether or not it was quoted. An empty key, as in "=x", is dropped,
      // and a repeated key keeps its last value. Example: "Server=h; Password='a;b'" gives
      // Server=h and Password=a;b.
      if (key.length() > 0) {
        props.put(key, value.toString().trim());
      }
    }
    return props;
  }

  /**
   * The table of the op's connection (object "connection") in its database; when it is not there,
   * an error if required, else a table with no columns known.
   */
  public static TableSchema describeTable(OpContext context, String table, boolean required) throws OpException {
    // The op context must hold a DbConnection under "connection", and the table lookup is an
    // exact, case-sensitive name match.
    DbConnection conn = (DbConnection) context.getObject("connection");
    ServerConnection server = open(conn);
    try {
      for (TableSchema t : new CollectionMetadata(server, conn.getCatalog()).getTables(server.getDatabase())) {
        if (t.getName().equals(table)) {
          return t;
        }
      }
    } finally {
      // The private connection is closed before the fallback below, which reads only its database
      // name.
      server.close();
    }
    if (required) {
      throw new OpException("SchemaBuilder", "The table " + table + " does not exist.");
    }
    return new TableSchema(conn.getCatalog(), server.getDatabase(), table, "TABLE", null, null, false, null);
  }

  /**
   * The columns of the table, sampled from its documents as the metadata calls do.
   */
  public static ColumnSchema[] getColumns(DbConnection conn, String table) throws OpException {
    ServerConnection server = open(conn);
    try {
      ColumnMetadata[] meta = new CollectionMetadata(server, conn.getCatalog()).getColumns(server.getDatabase(), table);
      ColumnSchema[] columns = new ColumnSchema[meta.length];
      for (int i = 0; i < meta.length; i++) {
        columns[i] = meta[i].getSchema();
      }
      return columns;
    } finally {
      server.close();
    }
  }

  /** A server connection of its own, on the connection's database. */
  private static ServerConnection open(DbConnection conn) throws OpException {
    // The id names the connection's reader thread; every connection that is not a MongoConnection
    // gets the id "schema".
    String id = (conn instanceof MongoConnection) ? ((MongoConnection) conn).getConnectionId() : "schema";
    ServerConnection server = new ServerConnection(ConnectionSettings.from(conn), id);
    try {
      server.open();
    } catch (Exception ex) {
      // A failed open is closed here as well, and every error is rewrapped as an OpException
      // carrying only its message.
      server.close();
      throw new OpException("SchemaBuilder", ExceptionFormatter.messageOf(ex));
    }
    return server;
  }

  /**
   * The schema file of a table: its attributes and columns, and with scripts a script for each op
   * named (GET, POST, MERGE, DELETE, GETDELETED).
   */
  public static String buildSchemaXml(TableSchema table, ColumnSchema[] columns, SchemaAttributes attrs, String getOp,
      String postOp, String mergeOp, String deleteOp, String getDeletedOp, boolean scripts) throws OpException {
    // Lines end with CRLF. Attributes appear in the order they were first set, each value
    // XML-escaped.
    StringBuilder sb = new StringBuilder("<rsb:script xmlns:rsb=\"urn:rsb\" xmlns:xs=\"urn:rsb:types\">\r\n");
    sb.append("  <rsb:info title=\"").append(ExceptionFormatter.escapeXml(table.getName())).append('"');
    for (java.util.Enumeration<String> e = attrs.names(); e.hasMoreElements();) {
      String name = e.nextElement();
      sb.append(' ').append(name).append("=\"").append(ExceptionFormatter.escapeXml(attrs.getAttribute(name))).append('"');
    }
    sb.append(">\r\n");
    for (ColumnSchema c : columns) {
      sb.append("    <attr name=\"").append(ExceptionFormatter.escapeXml(c.getName())).append("\" xs:type=\"")
          .append(SqlTypeNames.getTypeName(c.getSqlType()).toLowerCase()).append('"');
      // Only the column named MongoMetadataBase.ID_FIELD is marked as the key.
      if (MongoMetadataBase.ID_FIELD.equals(c.getName())) {
        sb.append(" key=\"true\"");
      }
      sb.append(" columnsize=\"").append(c.getSize()).append("\"/>\r\n");
    }
    sb.append("  </rsb:info>\r\n");
    // methods and ops are parallel arrays: ops[i] is the op called for methods[i]. With scripts
    // false the loop never runs, and a blank op adds no script, so a getOp of "GetItems" alone
    // gives a single GET script element.
    String[] methods = { "GET", "POST", "MERGE", "DELETE", "GETDELETED" };
    String[] ops = { getOp, postOp, mergeOp, deleteOp, getDeletedOp };
    for (int i = 0; scripts && i < ops.length; i++) {
      if (!ExceptionFormatter.isBlank(ops[i])) {
        sb.append("  <rsb:script method=\"").append(methods[i]).append("\"><rsb:call op=\"")
            .append(ExceptionFormatter.escapeXml(ops[i])).append("\"><rsb:push/></rsb:call></rsb:script>\r\n");
      }
    }
    return sb.append("</rsb:script>\r\n").toString();
  }
}
