/*
 * Builds the BSON query and sort documents of a find from a SelectQuery. parse hands the query to
 * the CommandBuilder base, and encode writes the filter and, as a side effect, the sort document.
 * getFilter and getSort then return them. Every field name passes through fieldName, which adds
 * the array path prefix.
 */
package GaldeTor;

/**
 * Writes the WHERE and ORDER BY of a SELECT as the query and sort documents of a find. On an
 * array table ("orders.items") the fields are found inside the array, under its path.
 */
final class FilterBuilder extends CommandBuilder {

    private final String prefix;

    private byte[] sort;

    FilterBuilder(DbConnection connection, ConnectionSettings settings, NamespaceRef namespace) {
        super(connection, settings);
        // With a namespace path of "items", fieldName("qty") gives "items.qty"; without a path the
        // prefix is empty and names pass unchanged.
        this.prefix = (namespace.path == null) ? "" : namespace.path.getPath() + ".";
    }

    /**
     * Takes the WHERE and ORDER BY of the query (a SelectQuery).
     */
    void parse(AbstractQueryBase query) {
        // Throws ClassCastException for any other kind of query.
        setQuery((SelectQuery) query);
    }

    @Override
    protected byte[] encode() {
        BsonWriter writer = new BsonWriter(null);
        writer.startDocument();
        if (matchExpr != null)
            writeCondition(writer, matchExpr);
        writer.endDocument();
        // sort is only assigned here, so getSort stays null until encode has run with a non-empty
        // ORDER BY.
        if (sortSpec != null && !sortSpec.isEmpty()) {
            BsonWriter sortWriter = new BsonWriter(null);
            sortWriter.startDocument();
            writeSortSpec(sortWriter, sortSpec);
            sortWriter.endDocument();
            sort = sortWriter.toByteArray();
        }
        return writer.toByteArray();
    }

    @Override
    protected String fieldName(String column) {
        return prefix + column;
    }

    /**
     * The query document: the WHERE condition, or {} without one.
     */
    byte[] getFilter() {
        return getPayload();
    }

    /**
     * The sort document, or null without ORDER BY.
     */
    byte[] getSort() {
        return sort;
    }
}
