/*
 * Adapts a NativeResultSet to the RowSource interface, building it either from SQL text or from an
 * OpDescriptor and forwarding the RowSource calls to it. Row movement goes through the result
 * set's move method. Both close and setError go through its close(DecodeException): close passes
 * null and setError passes the given exception. An inner iterator supports for-each loops; its
 * hasNext does the moving and its next only reads the current row.
 */
package GaldeTor;

import java.util.Iterator;

/**
 * <p>
 * This class provides an implementation of RowSource.
 * </p>
 * 
 */
public class ResultSetWrapper implements RowSource {
	private NativeResultSet resultSet = null;

	public ResultSetWrapper(final DataConnection connection, final String sql, final SchemaAttributes settings)
	        throws DecodeException {
		// Both constructors pass null, null and false for the last three arguments.
		this.resultSet = NativeResultSet.fromSql(connection, sql, settings, null, null, false);
	}

	public ResultSetWrapper(final DataConnection connection, final OpDescriptor descriptor, final SchemaAttributes settings)
	        throws DecodeException {
		this.resultSet = NativeResultSet.fromDescriptor(connection, descriptor, settings, null, null, false);
	}

	/**
	 * @see RowSource#getRowIndex()
	 */
	@Override
	public int getRowIndex() {
		return this.resultSet.getRowIndex();
	}

	/**
	 * @see RowSource#setRowIndex(int)
	 */
	@Override
	public void setRowIndex(final int rowIndex) throws DecodeException {
		this.resultSet.setRowIndex(rowIndex);
	}

	/**
	 * @see RowSource#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return this.resultSet.getRowCount();
	}

	/**
	 * @see RowSource#setRowCount(int)
	 */
	@Override
	public void setRowCount(final int count) throws DecodeException {
		this.resultSet.setRowCount(count);
	}

	/**
	 * @see RowSource#getFetchSize()
	 */
	@Override
	public int getFetchSize() {
		return this.resultSet.getFetchSize();
	}

	/**
	 * @see RowSource#setFetchSize(int)
	 */
	@Override
	public void setFetchSize(final int size) throws DecodeException {
		this.resultSet.setFetchSize(size);
	}

	/**
	 * Returns the wrapped result set.
	 */
	public NativeResultSet getNativeResultSet() {
		return this.resultSet;
	}

	/**
	 * @see RowSource#next()
	 */
	@Override
	public boolean next() throws DecodeException {
		// next and absolute share move; next passes -1 where absolute passes the target row index.
		return this.resultSet.move(-1);
	}

	/**
	 * @see RowSource#absolute(int)
	 */
	@Override
	public boolean absolute(final int rowIndex) throws DecodeException {
		return this.resultSet.move(rowIndex);
	}

	/**
	 * @see RowSource#first()
	 */
	@Override
	public SchemaAttributes first() throws DecodeException {
		return this.resultSet.first();
	}

	/**
	 * @see RowSource#last()
	 */
	@Override
	public SchemaAttributes last() throws DecodeException {
		return this.resultSet.last();
	}

	/**
	 * @see RowSource#setListener(OpContext)
	 */
	@Override
	public void setListener(final OpContext listener) throws DecodeException {
		this.resultSet.setListener(listener);
	}

	/**
	 * @see RowSource#close()
	 */
	@Override
	public void close() throws DecodeException {
		// The cast gives the null a DecodeException type for the close call.
		this.resultSet.close((DecodeException) null);
	}

	/**
	 * @see RowSource#setError(DecodeException)
	 */
	@Override
	public void setError(final DecodeException exception) throws DecodeException {
		// setError does not only record the exception: it closes the result set and passes the
		// exception along.
		this.resultSet.close(exception);
	}

	/**
	 * @see RowSource#current()
	 */
	@Override
	public SchemaAttributes current() throws DecodeException {
		return this.resultSet.current();
	}

	/**
	 * @see RowSource#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return this.resultSet.isClosed();
	}

	// inner class.
	class RowIterator implements Iterator<SchemaAttributes> {
		/**
		 * @see Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			try {
				// Each call moves the cursor, so calling hasNext twice without next skips a row;
				// for-each calls it once per element.
				return ResultSetWrapper.this.resultSet.move(-1);
			} catch (final DecodeException e) {
				// Iterator methods cannot throw checked exceptions, so the DecodeException is
				// wrapped with itself as the cause.
				throw new RuntimeException(e);
			}
		}

		/**
		 * @see Iterator#next()
		 */
		@Override
		public SchemaAttributes next() {
			try {
				// Does not move; it returns the row that the last hasNext moved to.
				return ResultSetWrapper.this.resultSet.current();
			} catch (final DecodeException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * @see Iterator#remove()
		 */
		@Override
		public void remove() {
			// Always throws, because rows cannot be removed through this iterator.
			throw new RuntimeException("Remove is not supported.");
		}

	}

	/**
	 * @see Iterable#iterator()
	 */
	@Override
	public Iterator<SchemaAttributes> iterator() {
		// Every iterator shares the one resultSet and its cursor, so two iterators used together
		// take rows from each other.
		return new RowIterator();
	}

}
