/*
 * Cursor over SchemaAttributes rows that can also be iterated, with a row limit, a fetch size, a
 * listener that is given each row read, and an error that ends reading.
 */
package GaldeTor;

/**
 * Rows as SchemaAttributes, read with a cursor: one row forward (next) or to any row (absolute).
 * Row indexes start at 0; before the first move the index is -1.
 */
public interface RowSource extends Iterable<SchemaAttributes> {
	int getRowIndex();

	void setRowIndex(int rowIndex) throws DecodeException;

	/** The rows read so far; all of them once the cursor has passed the last. */
	int getRowCount();

	/** Reads no more than count rows. */
	void setRowCount(int count) throws DecodeException;

	int getFetchSize();

	void setFetchSize(int size) throws DecodeException;

	boolean next() throws DecodeException;

	boolean absolute(int rowIndex) throws DecodeException;

	SchemaAttributes first() throws DecodeException;

	SchemaAttributes last() throws DecodeException;

	/** Each row read from then on is also pushed to the listener. */
	void setListener(OpContext listener) throws DecodeException;

	void close() throws DecodeException;

	/** Closes the rows with the error; reading them then throws it. */
	void setError(DecodeException exception) throws DecodeException;

	SchemaAttributes current() throws DecodeException;

	boolean isClosed();
}
