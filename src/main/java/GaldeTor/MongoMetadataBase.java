/*
 * Answers catalog, table and column metadata requests for a MongoDB server by running its listing
 * commands through ServerConnection and reading the replies with cursors. Tables come from
 * listCollections or, on older server levels, the system.namespaces collection. Column lists come
 * from the abstract listColumnsByName and listColumnsByValue. countTypes tallies BSON type codes
 * per path of a DocumentNode tree into SchemaStats, with arrays sampled up to the per-name limits
 * from the settings. buildColumns and buildColumnsFromTypes then turn each tally into a
 * ColumnSchema. A failing listing command adds a connection warning and yields an empty result.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

abstract class MongoMetadataBase {
    public static final String ID_FIELD = "_id";

    public static final String P_ID_FIELD = "P_id";

    public static final String INDEX_FIELD = "_index";

    public static final String OTHER_BSONPATH = "other:bsonpath";

    /**
     * The single projected field used to read each namespace entry's name in listCollectionNames.
     */
    private static FieldRef NAME_FIELD = FieldRef.of("name", "name");

    /**
     * One array-limit entry: an array name, or "*" for every array, and how many of its elements
     * to inspect.
     */
    final class NameLimit {
        public String name;

        public int limit;
    }

    /** Parses "name=limit" entries separated by commas; an entry without a name applies to every array ("*"). */
    final class LimitSpec {
        public final boolean enabled;

        public final List<NameLimit> entries;

        /**
         * Example: "tags=5,10" gives tags→5 and *→10. An exception while splitting or converting
         * ends parsing and keeps the entries added before it.
         */
        public LimitSpec(boolean enabled, String value) {
            this.enabled = enabled;
            entries = new ArrayList<NameLimit>();
            try {
                String[] p = ExceptionFormatter.split(value, ",");
                NameLimit entry = null;
                for (String s : p) {
                    String[] pp = ExceptionFormatter.split(s, "=");
                    entry = new NameLimit();
                    if (pp.length > 1) {
                        entry.name = pp[0];
                        entry.limit = ExceptionFormatter.toInt(pp[1], 0);
                    } else if (pp.length > 0) {
                        entry.name = "*";
                        entry.limit = ExceptionFormatter.toInt(pp[0], 0);
                    }
                    entries.add(entry);
                }
            } catch (Exception err) {
            }
        }

        /**
         * Entries are checked in order, and a "*" entry matches any name. With "10,tags=5", a
         * lookup of tags therefore returns the wildcard limit 10. Returns null when nothing
         * matches.
         */
        public NameLimit findEntry(String name) {
            for (NameLimit e : entries) {
                if ("*".equals(e.name))
                    return e;
                if (name.equals(e.name))
                    return e;
            }
            return null;
        }
    }

    protected final ServerConnection connection;

    protected final ConnectionSettings settings;

    protected ResultListener listener;

    protected final String database;

    /**
     * Parsed once in the constructor, so a later change to settings.arrayLimits is not picked up.
     */
    private final LimitSpec nameLimits;

    protected MongoMetadataBase(ServerConnection connection, String database) {
        this.connection = connection;
        this.settings = connection.getSettings();
        this.database = database;
        this.nameLimits = new LimitSpec(connection.getSettings().flattenNested, connection.getSettings().arrayLimits);
    }

    /**
     * Reports no indexes here; getSchemas and getPrimaryKeys below likewise return empty arrays.
     */
    protected TableSchema[] getIndexInfo(String collectionName) {
        return new TableSchema[0];
    }

    /**
     * Uses the listCollections command when the server version level reaches LIST_COLLECTIONS, and
     * reads system.namespaces otherwise. Each name becomes a TABLE entry with this.database as
     * catalog and the argument as schema.
     */
    TableSchema[] getTables(String database) {
        List<String> collections = null;
        if (settings.serverVersion.level >= ServerVersion.LIST_COLLECTIONS.level) {
            collections = listCollectionsCommand(database);
        } else {
            collections = listCollectionNames(database);
        }
        if (collections != null) {
            TableSchema[] list = new TableSchema[collections.size()];
            for (int i = 0; i < collections.size(); i++) {
                String name = collections.get(i);
                TableSchema ti = new TableSchema(this.database, database, name, "TABLE", null, null, false, null);
                list[i] = ti;
            }
            return list;
        }
        return new TableSchema[0];
    }

    CatalogInfo[] getCatalogs() {
        // A configured schema skips the server call and is reported as the only catalog.
        if (!ExceptionFormatter.isEmpty(settings.schema)) {
            CatalogInfo ci = new CatalogInfo(database, settings.schema, null);
            return new CatalogInfo[] { ci };
        }
        // Runs listDatabases against the admin database through the command collection.
        CommandRequest request = new CommandRequest(SystemConstants.ADMIN_DATABASE, SystemConstants.COMMAND_COLLECTION, false);
        request.limit = -1;
        request.query = SystemConstants.listDatabasesCommand();
        // This SELECT only builds the projection (name) and status fields handed to SelectRequest;
        // what goes to the server is request.query.
        SqlStatement stmt = SqlStatement
                .parse("SELECT name FROM [$cmd.databases]");
        NamespaceRef from = NamespaceRef.of(new CollectionRef("$cmd.databases"));

        ParsedQuery qq = ParsedQuery.from(stmt.getSelect());
        SelectRequest rr = new SelectRequest(settings, from.path, qq.columns, qq.statusFields);
        try {
            CursorResultSet cursor = new CursorResultSet(connection, request, rr);
            // The array is sized from the cursor's row count before any row is read, then filled
            // from index 0 by pre-incrementing i from -1.
            CatalogInfo[] cats = new CatalogInfo[cursor.getRowCount()];
            int i = -1;
            while (cursor.next()) {
                String name = (String) cursor.getColumn(0);
                CatalogInfo ci = new CatalogInfo(database, name, null);
                cats[++i] = ci;
            }
            cursor.close();
            return cats;
        } catch (Exception err) {
            connection
                    .addWarning(ExceptionFormatter.format(err),
                            0);
        }
        return new CatalogInfo[0];
    }

    /**
     * Lister for servers below the LIST_COLLECTIONS level. The empty query document matches every
     * namespace entry of the database.
     */
    private List<String> listCollectionNames(String database) {
        CommandRequest request = new CommandRequest(database, "system.namespaces", false);
        List<String> collections = new ArrayList<String>();
        try {
            BsonWriter writer = new BsonWriter(null);
            writer.startDocument();
            writer.endDocument();
            request.query = writer.toByteArray();
            CursorResultSet cursor = new CursorResultSet(connection, request, new FieldSelector(settings, NAME_FIELD));
            String prefix = database + ".";
            while (cursor.next()) {
                String name = (String) cursor.getColumn(NAME_FIELD.indexOf("name"));
                // Skips names ending in ".$_id_" and names outside this database. The rest lose
                // everything up to the first dot, so "shop.orders" gives "orders" and "shop.a.b"
                // gives "a.b".
                if (name.endsWith(".$_id_"))
                    continue;
                if (!name.startsWith(prefix))
                    continue;
                name = name.substring(name.indexOf(".") + 1);
                collections.add(name);
            }
            cursor.close();
        } catch (Exception err) {
            connection.addWarning(ExceptionFormatter.format(err),
                    0);
        }
        return collections;
    }

    private List<String> listCollectionsCommand(String database) {
        List<String> collections = new ArrayList<String>();
        CommandRequest request = new CommandRequest(database, SystemConstants.COMMAND_COLLECTION, false);
        request.query = SystemConstants.listCollectionsCommand();
        request.limit = -1;
        try {
            // The control fields lead each row (ok, code, errmsg, cursor.id), so the four empty
            // entries at the start of columns put name and type at positions 4 and 5.
            FieldRef[] control = FieldRef.ofList("ok, code, errmsg, cursor.id", "ok, code, errmsg, cursor.id");
            FieldRef d1 = FieldRef.of("cursor.firstBatch", "cursor.firstBatch");
            FieldRef n1 = FieldRef.of("cursor.nextBatch", "cursor.nextBatch");
            FieldRef[] columns = FieldRef.ofList(",,,,name,type", ",,,,name,type");
            SelectRequest rd = new SelectRequest(settings, d1, columns, control);
            SelectRequest rn = new SelectRequest(settings, n1, columns, control);

            // rd reads cursor.firstBatch and rn reads cursor.nextBatch; the last argument is 3,
            // the index of cursor.id within control.
            ResultCursor cr = new CursorWrapper(connection, request, rd, rn, control.length - 1);
            while (cr.next()) {
                // A row whose ok column is not 1 adds a warning built from its code and errmsg,
                // and is otherwise skipped.
                if (!isOk(cr, 0)) {
                    connection.addWarning(
                            MessageFormatter.format("Error code: [{0}] - \"{1}\".", cr
                                            .getColumn(1), cr.getColumn(2)),
                            0);
                    continue;
                }
                // Views are left out, so only entries of other types reach the result.
                if (ExceptionFormatter.equal("VIEW", (String) cr.getColumn(5)))
                    continue;
                collections.add((String) cr.getColumn(4));
            }
        } catch (Exception err) {
            connection
                    .addWarning(ExceptionFormatter.format(err),
                            0);
        }
        return collections;
    }

    protected abstract ColumnSchema[] listColumnsByName(String catalog, String table);

    protected abstract ColumnSchema[] listColumnsByValue(String catalog, Object source);

    /** The table's columns, as the metadata calls answer them. */
    ColumnMetadata[] getColumns(String schema, String table) {
        // Each ColumnSchema is wrapped one to one, keeping its order; a null array from the
        // subclass fails here on columns.length.
        ColumnSchema[] columns = listColumnsByName(schema, table);
        ColumnMetadata[] list = new ColumnMetadata[columns.length];
        for (int i = 0; i < columns.length; i++)
            list[i] = new ColumnMetadata(columns[i]);
        return list;
    }

    void setListener(ResultListener listener) {
        this.listener = listener;
    }

    SchemaInfo[] getSchemas(String catalog) {
        return new SchemaInfo[0];
    }

    PrimaryKeyInfo[] getPrimaryKeys(String catalog, String table) {
        return new PrimaryKeyInfo[0];
    }

    /**
     * The ok column is read as a String and converted with 0 as fallback, so only a value that
     * converts to exactly 1 counts as success; "0" or an unreadable value gives false.
     */
    protected static boolean isOk(ResultCursor cursor, int okColumnIndex) throws OpException {
        int okValue = ExceptionFormatter.toInt((String) cursor.getColumn(okColumnIndex), 0);
        if (okValue == 1)
            return true;
        return false;
    }

    /**
     * Names BSON type codes. 65535 also maps to "string", and any code not listed maps to
     * "bson:Undefined".
     */
    protected static String typeName(int type) {
        switch (type) {
            case 1:
                return "double";
            case 2:
                return "string";
            case 3:
                return "bson:Document";
            case 4:
                return "bson:Array";
            case 5:
                return "bson:Binary";
            case 6:
                return "bson:Undefined";
            case 7:
                return "bson:ObjectId";
            case 8:
                return "boolean";
            case 9:
                return "datetime";
            case 10:
                return "bson:Null";
            case 11:
                return "bson:Regex";
            case 12:
                return "bson:DbPointer";
            case 13:
                return "bson:JSCode";
            case 14:
                return "bson:Symbol";
            case 15:
                return "bson:CodeWScope";
            case 16:
                return "integer";
            case 17:
                return "bson:Timestamp";
            case 18:
                return "long";
            case 127:
                return "bson:MaxKey";
            case 255:
                return "bson:MinKey";
            case 65535:
                return "string";
        }
        return "bson:Undefined";
    }

    /**
     * Maps BSON type codes to SQL type codes. Document, array, ObjectId and the other non-scalar
     * types get 12, the code returned for strings, and so does any unknown code.
     */
    protected static int toSqlType(int type) {
        switch (type) {
            case 1:
                return 8;
            case 2:
                return 12;
            case 3:
                return 12;
            case 4:
                return 12;
            case 5:
                return -2;
            case 6:
                return 12;
            case 7:
                return 12;
            case 8:
                return 16;
            case 9:
                return 93;
            case 10:
                return 12;
            case 11:
                return 12;
            case 12:
                return 12;
            case 13:
                return 12;
            case 14:
                return 12;
            case 15:
                return 12;
            case 16:
                return 4;
            case 17:
                return 93;
            case 18:
                return -5;
            case 127:
                return 12;
            case 255:
                return 12;
            case 65535:
                return 12;
        }
        return 12;
    }

    /**
     * Maps SQL type codes onto a second code set; any code not listed gives 2, the same result as
     * 12.
     */
    protected static int toJdbcDataType(int type) {
        switch (type) {
            case -6:
                return 16;
            case -5:
                return 18;
            case -2:
                return 5;
            case 3:
                return 1;
            case 4:
                return 16;
            case 5:
                return 16;
            case 6:
                return 1;
            case 8:
                return 1;
            case 12:
                return 2;
            case 16:
                return 8;
            case 91:
                return 9;
            case 92:
                return 9;
            case 93:
                return 9;
            case 2004:
                return 5;
        }
        return 2;
    }

    /**
     * Inverse of typeName, except that "int" is accepted beside "integer" and an unknown name
     * yields 2 (string). typeName(65535) is "string", so it comes back as 2, not 65535.
     */
    protected static int typeCodeOf(String typeName) {
        if (ExceptionFormatter.equal("double", typeName))
            return 1;
        if (ExceptionFormatter.equal("string", typeName))
            return 2;
        if (ExceptionFormatter.equal("bson:Document", typeName))
            return 3;
        if (ExceptionFormatter.equal("bson:Array", typeName))
            return 4;
        if (ExceptionFormatter.equal("bson:Binary", typeName))
            return 5;
        if (ExceptionFormatter.equal("bson:ObjectId", typeName))
            return 7;
        if (ExceptionFormatter.equal("boolean", typeName))
            return 8;
        if (ExceptionFormatter.equal("datetime", typeName))
            return 9;
        if (ExceptionFormatter.equal("bson:Null", typeName))
            return 10;
        if (ExceptionFormatter.equal("bson:Regex", typeName))
            return 11;
        if (ExceptionFormatter.equal("bson:DbPointer", typeName))
            return 12;
        if (ExceptionFormatter.equal("bson:JSCode", typeName))
            return 13;
        if (ExceptionFormatter.equal("bson:Symbol", typeName))
            return 14;
        if (ExceptionFormatter.equal("bson:CodeWScope", typeName))
            return 15;
        if (ExceptionFormatter.equal("int", typeName) || ExceptionFormatter.equal("integer", typeName))
            return 16;
        if (ExceptionFormatter.equal("bson:Timestamp", typeName))
            return 17;
        if (ExceptionFormatter.equal("long", typeName))
            return 18;
        if (ExceptionFormatter.equal("bson:MinKey", typeName))
            return 255;
        if (ExceptionFormatter.equal("bson:MaxKey", typeName))
            return 127;
        if (ExceptionFormatter.equal("bson:Undefined", typeName))
            return 6;
        return 2;
    }

    /**
     * Tallies the node's type under its path in stats. A document is descended into only when
     * countNested is true; otherwise it falls through and counts as one column of type 3. Arrays
     * always go to countNestedTypes. typeCounts is indexed by the raw type code.
     */
    protected void countTypes(SchemaStats stats, DocumentNode node, boolean countNested) {
        if (3 == node.type) {
            if (countNested) {
                for (DocumentNode n : node.children)
                    countTypes(stats, n, countNested);
                return;
            }
        } else if (4 == node.type) {
            countNestedTypes(stats, node);
            return;
        }
        String path = buildPath(node, settings.pathSeparator);
        ColumnStats oi = stats.find(path);
        if (oi == null) {
            oi = new ColumnStats(path);
            stats.columns.add(oi);
        }
        // Example: a string field address.city seen in three documents leaves typeCounts[2] at 3
        // for the path "address.city".
        oi.typeCounts[node.type]++;
    }

    /**
     * With no matching limit entry, or a limit of 0, the whole array counts as one column of type
     * 4 at its own path.
     */
    protected void countNestedTypes(SchemaStats stats, DocumentNode node) {
        if (node.type != 4)
            return;
        NameLimit nameLimit = nameLimits.findEntry(node.name);
        int maxLimit = (nameLimit == null) ? 0 : nameLimit.limit;
        if (nameLimit != null && maxLimit != 0) {
            // a limit of -1 means every element is inspected
            for (int i = 0; i < node.children.size() && (
                    maxLimit == -1 || i < maxLimit); i++) {
                DocumentNode n = node.children.get(i);
                // Document elements are descended with settings.flattenNested, and other elements
                // are tallied at their own path. With a limit of 5, only elements 0 to 4 are
                // counted.
                if (n.type == 3) {
                    countTypes(stats, n, settings.flattenNested);
                } else {
                    String path = buildPath(n, settings.pathSeparator);
                    ColumnStats oi = stats.find(path);
                    if (oi == null) {
                        oi = new ColumnStats(path);
                        stats.columns.add(oi);
                    }
                    oi.typeCounts[n.type]++;
                }
            }
        } else {
            String path = buildPath(node, settings.pathSeparator);
            ColumnStats oi = stats.find(path);
            if (oi == null) {
                oi = new ColumnStats(path);
                stats.columns.add(oi);
            }
            oi.typeCounts[node.type]++;
        }
    }

    /**
     * Collects names from the node up through its parents, stopping at a null parent or a null
     * name, then joins them root first. Example: city under address under an unnamed root, with
     * separator ".", gives "address.city".
     */
    protected static String buildPath(DocumentNode _node, String separator) {
        StringBuilder sb = new StringBuilder();
        List<String> parts = new ArrayList<String>();
        DocumentNode node;
        for (node = _node; node != null && node.name != null; node = node.parent)
            parts.add(node.name);
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Builds one ColumnSchema per projected column, in projection order. Path columns are looked
     * up in stats by alias, and all others by name.
     */
    protected static List<ColumnSchema> buildColumns(String catalog, String schema, ObjectList<ColumnSpec> project, CollectionRef r, SchemaStats stats) {
        List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
        for (int n = 0; n < project.size(); n++) {
            ColumnStats oi;
            ColumnSpec pi = project.get(n);
            String columnName = pi.getAlias();
            if (pi instanceof PathColumnSpec) {
                oi = stats.find(columnName);
            } else {
                oi = stats.find(pi.getName());
            }
            // When stats has no tally, a new one is made under the column's name but not added to
            // stats. _index counts as integer (16), an aggregate as the type it reports for stats,
            // and anything else as string (2).
            if (oi == null) {
                oi = new ColumnStats(pi.getName());
                if (ExceptionFormatter.equal("_index", pi.getName())) {
                    oi.typeCounts[16]++;
                } else if (pi instanceof AggregateColumnSpec) {
                    oi.typeCounts[((AggregateColumnSpec) pi).typeOf(stats)]++;
                } else {
                    oi.typeCounts[2]++;
                }
            }
            ColumnSchema ci = ColumnDefinitionFactory.createColumnFromField(n, catalog, schema, pi, r, oi);
            columns.add(ci);
        }
        return columns;
    }

    /**
     * Builds one ColumnSchema per tallied path, in the order the paths were first added, all under
     * stats.tableName.
     */
    protected static List<ColumnSchema> buildColumnsFromTypes(SchemaStats stats, String catalog, String schema) {
        List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
        for (int n = 0; n < stats.columns.size(); n++) {
            ColumnStats oi = stats.columns.get(n);
            ColumnSchema ci = ColumnDefinitionFactory.createColumn(n, catalog, schema, stats.tableName, oi);
            columns.add(ci);
        }
        return columns;
    }

    /**
     * Both factories take max, precision and scale from TypeDefaults.lookup and keep the
     * hard-coded array when it throws. _id, P_id and _index are marked as key columns and made
     * non-nullable.
     */
    static class ColumnDefinitionFactory {
        public static ColumnSchema createColumn(int index, String catalog, String schema, String table, ColumnStats oi) {
            // getType picks one code from the tallies, and that code drives both the SQL type and
            // the reported type name.
            int sqlType = MongoMetadataBase.toSqlType(oi.getType());
            int[] ia = { 2000, 255, 255 };
            try {
                ia = TypeDefaults.lookup(sqlType, null, "255");
            } catch (Exception err) {
            }
            int max = ia[0];
            int precision = ia[1];
            int scale = ia[2];
            boolean isPK = ("_id".equals(oi.name) || "P_id".equals(oi.name) ||
                    "_index".equals(oi.name));
            ColumnSchema ci = new ColumnSchema(index, oi.name, catalog, schema, table, table, oi.name, oi.name, sqlType, max, precision, scale, MongoMetadataBase.typeName(oi.getType()), false, false, false, !isPK, isPK, isPK, false, null, null, null);
            return ci;
        }

        /**
         * The column's own table takes precedence over r; when pi has no table, r must not be
         * null. The label is pi's alias, while the column name comes from the tally.
         */
        public static ColumnSchema createColumnFromField(int index, String catalog, String schema, ColumnSpec pi, CollectionRef r, ColumnStats oi) {
            int sqlType = MongoMetadataBase.toSqlType(oi.getType());
            int[] ia = { 2000, 255, 0 };
            try {
                ia = TypeDefaults.lookup(sqlType, null, null);
            } catch (Exception err) {
            }
            int max = ia[0];
            int precision = ia[1];
            int scale = ia[2];
            boolean isPK = ("_id".equals(oi.name) || "P_id".equals(oi.name) ||
                    "_index".equals(oi.name));
            boolean nullable = !isPK;
            CollectionRef owner = pi.getTable();
            r = (owner != null) ? owner : r;
            String table = r.getName();
            ColumnSchema ci = new ColumnSchema(index, oi.name, catalog, schema, table, r
                    .getAlias(), oi.name, pi.getAlias(), sqlType, max, precision, scale, MongoMetadataBase.typeName(oi.getType()), false, false, false, nullable, isPK, isPK, false, null, null, null);
            return ci;
        }
    }
}
