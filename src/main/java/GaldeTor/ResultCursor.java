/*
 * Forward and positioned reads over server rows fetched in batches, with values read by column
 * index.
 */
package GaldeTor;

/**
 * Rows read from the server a batch at a time.
 */
public interface ResultCursor {
	boolean next() throws DecodeException;

	/** The value of the current row's column, as text (null when absent). */
	Object getColumn(int index) throws DecodeException;

	int getRowCount() throws DecodeException;

	void close() throws DecodeException;

	boolean previous() throws DecodeException;

	boolean setRowIndex(int index) throws DecodeException;

	boolean last() throws DecodeException;
}
