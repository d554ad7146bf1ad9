/*
 * Derives table columns from sampled documents. getStats gathers the documents, statsOf counts
 * each field's BSON types into SchemaStats, and buildColumnsFromTypes turns those counts into
 * ColumnSchema entries. listColumnsByValue runs the same path over one document. A listener, when
 * set, takes the place of reading from the database.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of plain collections: the columns and their types come from sampling RowScanDepth
 * documents, and every collection's key is _id.
 */
class CollectionMetadata extends MongoMetadataBase {

    CollectionMetadata(ServerConnection connection, String database) {
        super(connection, database);
    }

    @Override
    protected ColumnSchema[] listColumnsByName(String schema, String table) {
        return buildColumnsFromTypes(getStats(schema, table), database, schema).toArray(new ColumnSchema[0]);
    }

    /** The columns of one document (a DocumentNode). */
    @Override
    protected ColumnSchema[] listColumnsByValue(String schema, Object source) {
        List<DocumentNode> documents = new ArrayList<DocumentNode>();
        documents.add((DocumentNode) source);
        // The document's own name serves as the table name for its stats.
        return buildColumnsFromTypes(statsOf(((DocumentNode) source).name, documents), database, schema).toArray(new ColumnSchema[0]);
    }

    /**
     * The columns and type counts of the table, from the documents sampled through the listener,
     * or a QueryResultReader when none is set.
     */
    SchemaStats getStats(String schema, String table) {
        // Without a listener, a new QueryResultReader with an empty filter on schema.table is
        // built on every call, so each call reads again.
        ResultListener reader = listener != null ? listener
                : new QueryResultReader(connection, schema + "." + table, "{}");
        return statsOf(table, reader.getResults());
    }

    protected SchemaStats statsOf(String table, List<DocumentNode> documents) {
        SchemaStats stats = new SchemaStats(table);
        for (DocumentNode document : documents) {
            for (DocumentNode field : document.children) {
                // Only the document's direct children are passed; flattenNested tells countTypes
                // how to treat nested documents.
                countTypes(stats, field, settings.flattenNested);
            }
        }
        // A field seen only as null where other documents hold a document is no column of its own.
        stats.columns.removeIf(c -> c.getType() == 10 && stats.columns.stream().anyMatch(o -> o.name.startsWith(c.name + settings.pathSeparator)));
        return stats;
    }

    /** The databases, as schemas of the catalog; only the named one when schema is given. */
    SchemaInfo[] getSchemaInfo(String schema) {
        List<SchemaInfo> list = new ArrayList<SchemaInfo>();
        for (CatalogInfo c : getCatalogs()) {
            // A null or empty schema lists every catalog; otherwise the name must match exactly,
            // case included.
            if (ExceptionFormatter.isEmpty(schema) || schema.equals(c.getName())) {
                list.add(new SchemaInfo(database, c.getName()));
            }
        }
        return list.toArray(new SchemaInfo[0]);
    }

    @Override
    PrimaryKeyInfo[] getPrimaryKeys(String schema, String table) {
        // The result is always one key column, ID_FIELD at position 1, whatever the table; the
        // last argument is ID_FIELD with an underscore appended.
        return new PrimaryKeyInfo[] { new PrimaryKeyInfo(database, schema, table, ID_FIELD, 1, ID_FIELD + "_") };
    }
}
