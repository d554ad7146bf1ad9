/*
 * Only stores its settings and field references. Every call to createParser builds a fresh
 * FieldExtractor over the given RowStore, with the same settings, path and field lists.
 */
package GaldeTor;

/**
 * Rows taken from an array of each document: one row per element at the path, with the columns
 * read inside the element and the status fields read from the document (such as ok, or a
 * cursor's id). A column and a status field never share an index.
 */
public class SelectRequest implements ParserFactory {
	private final ConnectionSettings settings;
	private final FieldRef path;
	private final FieldRef[] columns;
	private final FieldRef[] statusFields;

	public SelectRequest(ConnectionSettings settings, FieldRef path, FieldRef[] columns, FieldRef[] statusFields) {
		this.settings = settings;
		this.path = path;
		this.columns = columns;
		this.statusFields = statusFields;
	}

	/**
	 * Rows of the table named collection[.path]: the documents, or the elements of the array at
	 * the path.
	 */
	public SelectRequest(ConnectionSettings settings, String table, FieldRef[] columns, FieldRef[] statusFields) {
		// Only the path part of the parsed table name is kept; the collection name is not stored.
		this(settings, NamespaceRef.parse(table).path, columns, statusFields);
	}

	@Override
	public DataParser createParser(RowStore store) {
		return new FieldExtractor(settings, store, path, columns, statusFields);
	}
}
