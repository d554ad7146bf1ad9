/*
 * A parser factory that, for each row store, creates a FieldExtractor over the configured fields,
 * split into one single-field FieldRef per column.
 */
package GaldeTor;

/**
 * One row per document, with the fields of a FieldRef as its columns.
 */
public class FieldSelector implements ParserFactory {
	private final ConnectionSettings settings;
	private final FieldRef fields;

	public FieldSelector(ConnectionSettings settings, FieldRef fields) {
		this.settings = settings;
		this.fields = fields;
	}

	@Override
	public DataParser createParser(RowStore store) {
		// items() builds a new array on each call, so each parser gets its own.
		return new FieldExtractor(settings, store, fields.items());
	}
}
