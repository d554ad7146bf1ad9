/*
 * Holds rows as SchemaAttributes, one per row. fromSql runs a prepared query and reads rows
 * lazily: each move pulls rows from the JDBC cursor only up to the requested index, keeps them in
 * a list, and pushes each new row to the optional OpContext. fromDescriptor instead runs an
 * operation and takes all of its rows at once, with no cursor behind them. A row limit caps what
 * moves and counts can reach. After close or a failure, every checked call throws the stored error
 * or a "closed" error.
 */
package GaldeTor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query, or of an operation, as SchemaAttributes (column label to value text). A
 * query's rows are read from the JDBC result as the cursor reaches them and kept, so the cursor
 * can also move back.
 */
public class NativeResultSet {
	private final List<SchemaAttributes> rows = new ArrayList<SchemaAttributes>();
	private final DataConnection connection;
	private final boolean closeConnection;
	private PreparedStatement statement;
	private ResultSet results;
	private OpContext listener;
	private DecodeException error;
	private boolean closed;
	/**
	 * The index is -1 before the first row, so move(-1) starts at row 0.
	 */
	private int rowIndex = -1;
	/**
	 * Integer.MAX_VALUE means no limit until RowCount or setRowCount lowers it.
	 */
	private int rowLimit = Integer.MAX_VALUE;

	private NativeResultSet(DataConnection connection, OpContext listener, boolean closeConnection) {
		this.connection = connection;
		this.listener = listener;
		this.closeConnection = closeConnection;
	}

	/**
	 * Runs the query with the params bound to its ?s in order (null: none). settings may give
	 * "FetchSize" and "RowCount". closeConnection: close() also closes the connection.
	 */
	public static NativeResultSet fromSql(DataConnection connection, String sql, SchemaAttributes settings, Object[] params,
			OpContext listener, boolean closeConnection) throws DecodeException {
		NativeResultSet rs = new NativeResultSet(connection, listener, closeConnection);
		try {
			rs.statement = connection.prepareStatement(sql);
			for (int i = 0; params != null && i < params.length; i++) {
				// The parameters are bound in order to the 1-based placeholder positions.
				rs.statement.setObject(i + 1, params[i]);
			}
			if (settings != null) {
				// A missing FetchSize becomes 0, which leaves the fetch size to the JDBC driver; a
				// missing RowCount keeps the current limit.
				rs.statement.setFetchSize(ExceptionFormatter.toInt(settings.getAttribute("FetchSize"), 0));
				rs.rowLimit = ExceptionFormatter.toInt(settings.getAttribute("RowCount"), rs.rowLimit);
			}
			rs.results = rs.statement.executeQuery();
		} catch (SQLException ex) {
			// On failure the statement is closed and the error recorded before it is thrown, so
			// the set is already unusable.
			rs.close(fail(ex));
			throw rs.error;
		}
		return rs;
	}

	/** Runs the operation with settings as its inputs and the connection as its "connection"; its rows are the ones it pushes. */
	public static NativeResultSet fromDescriptor(DataConnection connection, OpDescriptor descriptor, SchemaAttributes settings,
			Object[] params, OpContext listener, boolean closeConnection) throws DecodeException {
		NativeResultSet rs = new NativeResultSet(connection, listener, closeConnection);
		OpContext context = new OpContext(settings);
		context.setObject("connection", connection);
		descriptor.execute(context);
		// These rows are complete and no results cursor is set, so fetchTo never adds more.
		rs.rows.addAll(context.getRows());
		return rs;
	}

	private static DecodeException fail(Exception ex) {
		return new DecodeException("NativeResultSet", ExceptionFormatter.messageOf(ex));
	}

	private void check() throws DecodeException {
		if (error != null) {
			throw error;
		}
		if (closed) {
			throw new DecodeException("NativeResultSet", "The result set is closed.");
		}
	}

	/** Reads rows until the one at index is there, or there are no more; whether it is. */
	private boolean fetchTo(int index) throws DecodeException {
		try {
			// The loop stops once the wanted index is cached, the limit is reached, there is no
			// cursor, or the cursor is exhausted. This lets moving back use the cache without
			// touching JDBC.
			while (rows.size() <= index && rows.size() < rowLimit && results != null && results.next()) {
				ResultSetMetaData md = results.getMetaData();
				SchemaAttributes row = new SchemaAttributes();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Each value is stored as text under its column label, so aliases in the SQL
					// become the attribute names.
					row.setAttribute(md.getColumnLabel(i), results.getString(i));
				}
				rows.add(row);
				// The listener is called only when a row is first fetched, so moving back to a
				// cached row does not push it again.
				if (listener != null) {
					for (java.util.Enumeration<String> e = row.names(); e.hasMoreElements();) {
						String name = e.nextElement();
						listener.setOutput(name, row.getAttribute(name));
					}
					listener.push();
				}
			}
		} catch (SQLException ex) {
			close(fail(ex));
			throw error;
		}
		// The answer takes the limit into account. For example, with rowLimit 3 and 5 rows cached,
		// index 3 gives false.
		return index < Math.min(rows.size(), rowLimit);
	}

	/** Moves to the row at index, or with -1 to the next row; false when there is no such row. */
	public boolean move(int index) throws DecodeException {
		check();
		// Passing -1 means "next": target = rowIndex + 1.
		int target = index == -1 ? rowIndex + 1 : index;
		if (target >= 0 && fetchTo(target)) {
			rowIndex = target;
			return true;
		}
		// On failure the index is parked just past the last reachable row. A negative target other
		// than -1 also ends up here.
		rowIndex = Math.min(rows.size(), rowLimit);
		return false;
	}

	public SchemaAttributes current() throws DecodeException {
		check();
		// Before the first row or past the end, current() gives null instead of throwing.
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	public SchemaAttributes first() throws DecodeException {
		return move(0) ? current() : null;
	}

	public SchemaAttributes last() throws DecodeException {
		// This reads every row up to the limit, so the last index is known.
		fetchTo(Integer.MAX_VALUE - 1);
		return move(Math.min(rows.size(), rowLimit) - 1) ? current() : null;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) throws DecodeException {
		// This has the same meaning as move, including -1 for the next row.
		move(rowIndex);
	}

	public int getRowCount() {
		return Math.min(rows.size(), rowLimit);
	}

	public void setRowCount(int count) throws DecodeException {
		check();
		// Lowering the limit hides rows that are already cached from getRowCount and from move.
		rowLimit = count;
	}

	public int getFetchSize() {
		try {
			return results == null ? 0 : results.getFetchSize();
		} catch (SQLException ex) {
			// A JDBC error while reading the fetch size is reported as 0 rather than thrown.
			return 0;
		}
	}

	public void setFetchSize(int size) throws DecodeException {
		check();
		try {
			if (results != null) {
				results.setFetchSize(size);
			}
		} catch (SQLException ex) {
			throw fail(ex);
		}
	}

	public void setListener(OpContext listener) throws DecodeException {
		this.listener = listener;
	}

	/** Closes the query; a non-null exception is thrown by every later read. */
	public void close(DecodeException exception) throws DecodeException {
		// The error is replaced even on an already closed set, so a later close(null) clears the
		// stored error but leaves the set closed.
		error = exception;
		if (closed) {
			return;
		}
		closed = true;
		try {
			if (statement != null) {
				statement.close();
			}
			if (closeConnection) {
				// The connection is closed only when this result set owns it (closeConnection
				// true).
				connection.close();
			}
		} catch (SQLException ex) {
			throw fail(ex);
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
