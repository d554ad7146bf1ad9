/*
 * Metadata whose table list comes only from the comma-separated Tables setting, with no server
 * call. Column statistics still come from the inherited collection sampling.
 */
package GaldeTor;

/**
 * The metadata of the collections the Tables property lists: only those are tables; their
 * columns are sampled like any collection's.
 */
class ListedMetadata extends CollectionMetadata {

    ListedMetadata(ServerConnection connection, String database) {
        super(connection, database);
    }

    @Override
    TableSchema[] getTables(String schema) {
        // Empty entries such as the middle one in "a,,b" are skipped, so that value yields two
        // tables.
        String[] names = ExceptionFormatter.split(settings.tables, ",");
        java.util.List<TableSchema> list = new java.util.ArrayList<TableSchema>();
        for (String name : names) {
            if (name.length() > 0) {
                list.add(new TableSchema(database, schema, name, "TABLE", null, null, false, null));
            }
        }
        return list.toArray(new TableSchema[0]);
    }
}
