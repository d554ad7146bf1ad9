/*
 * Reads a command cursor's rows batch by batch. next reads the current CursorResultSet and records
 * each row's cursor id. When a batch runs out and the id is not 0, it sends a getMore command with
 * the same flags and timeout, replaces the batch, and goes on reading. Only forward movement
 * across batches is supported.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;

/**
 * The rows of a command cursor (listCollections, aggregate): the first batch from the command's
 * reply, then each next batch from a getMore command while the cursor id (column idColumn) is
 * not 0.
 */
public class CursorWrapper implements ResultCursor {
	private final ServerConnection connection;
	private final CommandRequest request;
	private final SelectRequest nextBatch;
	private final int idColumn;
	private CursorResultSet current;
	private String cursorId;

	public CursorWrapper(ServerConnection connection, CommandRequest request, SelectRequest firstBatch,
			SelectRequest nextBatch, int idColumn) throws DecodeException {
		this.connection = connection;
		this.request = request;
		this.nextBatch = nextBatch;
		this.idColumn = idColumn;
		this.current = new CursorResultSet(connection, request, firstBatch);
	}

	@Override
	public boolean next() throws DecodeException {
		if (current.next()) {
			// The id is taken from every row, so the last row read decides whether another batch
			// is asked for.
			cursorId = (String) current.getColumn(idColumn);
			return true;
		}
		// If no row was read, or the id is "0", the server cursor is finished.
		if (cursorId == null || ExceptionFormatter.toLong(cursorId, 0) == 0) {
			return false;
		}
		BsonWriter command = new BsonWriter(null);
		command.startDocument();
		// Type 18 is the BSON 64-bit integer, the type of a cursor id, and the value is the text
		// read from the row.
		command.startElement("getMore", 18);
		command.setValue(cursorId);
		command.endElement();
		command.startElement("collection", FeatureFlags.TYPE_STRING);
		command.setValue(collectionOf(request.query));
		command.endElement();
		command.endDocument();
		CommandRequest more = new CommandRequest(request.databaseName, SystemConstants.COMMAND_COLLECTION, false);
		more.flags = request.flags;
		more.timeout = request.timeout;
		// numberToReturn -1 asks for one batch of one document, the command's single reply.
		more.limit = -1;
		more.query = command.toByteArray();
		// The old batch is closed before it is replaced.
		current.close();
		// The id is cleared so a new batch with no rows ends the loop instead of asking again with
		// the old id.
		cursorId = null;
		current = new CursorResultSet(connection, more, nextBatch);
		// Recursing reads the new batch's first row, or, if it is empty, decides whether to stop.
		return next();
	}

	/**
	 * The collection a command names with a text value as its first field ({aggregate: "c"}),
	 * else "$cmd." and the command's name ({listCollections: 1}).
	 */
	private static String collectionOf(byte[] command) {
		// Offset 5 skips the document's 4-byte length and the first element's type byte, so the
		// element name starts here.
		int end = 5;
		while (command[end] != 0) {
			end++;
		}
		String name = new String(command, 5, end - 5, StandardCharsets.UTF_8);
		if (command[4] == FeatureFlags.TYPE_STRING) {
			// A BSON string's length counts its terminating zero, hence the -1, and its bytes
			// start after that 4-byte length. For {aggregate:"c"}, the length is 2, which gives
			// "c".
			int length = StringFactory.intAt(command, end + 1);
			return new String(command, end + 5, length - 1, StandardCharsets.UTF_8);
		}
		// Any other first value, such as {listCollections:1}, gives the command collection, a dot
		// and the command name.
		return SystemConstants.COMMAND_COLLECTION + "." + name;
	}

	@Override
	public Object getColumn(int index) throws DecodeException {
		return current.getColumn(index);
	}

	@Override
	public int getRowCount() throws DecodeException {
		return current.getRowCount();
	}

	@Override
	public void close() throws DecodeException {
		// Only the current batch is closed.
		current.close();
	}

	/** A command cursor reads forward only. */
	@Override
	public boolean previous() throws DecodeException {
		return false;
	}

	@Override
	public boolean setRowIndex(int index) throws DecodeException {
		return current.setRowIndex(index);
	}

	/** A command cursor reads forward only. */
	@Override
	public boolean last() throws DecodeException {
		return false;
	}
}
