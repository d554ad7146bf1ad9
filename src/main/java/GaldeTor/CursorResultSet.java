package GaldeTor;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Reads a query reply in chunks, one per request id, keyed in chunks by the chunk's place in the
 * reply (0 for the first) as a decimal string, since other requests on the connection may take
 * ids in between. The fetch for the following chunk is sent before the current one is parsed, so
 * it is already pending when next() needs it.
 */
final class CursorResultSet implements ResultCursor {

	private static final int START = 0;
	private static final int NO_CURSOR = -1;

	private long lastCursorId;

	private HashMap<String, Chunk> chunks = new HashMap<String, Chunk>();

	private int rowIndex;

	/** The place of the last chunk requested. */
	private int chunkCount;

	private Chunk currentChunk;

	private final ServerConnection connection;
	private final ConnectionSettings settings;

	private final CommandRequest request;

	private final byte[] buffer = new byte[4096];

	private final ResponseDispatcher dispatcher;

	private final ParserFactory parserFactory;

	private final int requestId;

	private final boolean scrollable;

	private int rowsLeft;

	public CursorResultSet(final ServerConnection connection, final CommandRequest request, final ParserFactory parserFactory)
	        throws DecodeException {
		this(connection, request, parserFactory, false);
	}

	public CursorResultSet(final ServerConnection connection, final CommandRequest request, final ParserFactory parserFactory,
	        final boolean scrollable) throws DecodeException {
		this.lastCursorId = NO_CURSOR;
		this.rowIndex = -1;
		this.currentChunk = null;
		this.connection = connection;
		this.settings = this.connection.getSettings();
		this.parserFactory = parserFactory;
		this.request = request;
		this.dispatcher = connection.getDispatcher();
		this.scrollable = scrollable;
		// A limit of 0 means no limit; otherwise the sign is dropped and rowsLeft counts down. For
		// example, limit 250 with 101 rows in the first reply leaves 149.
		this.rowsLeft = Math.abs(this.request.limit);
		this.requestId = this.connection.nextRequestId();

		this.requestFirstChunk(this.request.toQuery(), this.request.projection);
	}

	@Override
	public boolean next() throws DecodeException {
		if (this.rowIndex + 1 < this.currentChunk.rows.size()) {
			this.rowIndex++;
			return true;
		}

		// Give up the current chunk.
		if (!this.scrollable) {
			this.currentChunk.rows.release();
			// A non-scrollable cursor keeps only the chunk being read; scrollable ones keep every
			// chunk so previous() and last() can return to them.
			this.chunks.remove(this.currentChunk.index + "");
		}

		// The following chunk is looked up under the current place plus one. It exists while
		// the cursor had more rows to give (it may be loaded already, by getRowCount or last).
		final Chunk chunk = this.chunks.get((this.currentChunk.index + 1) + "");
		if (null != chunk) {
			if (null == chunk.rows) {
				this.loadChunk(chunk);
			}
			this.currentChunk = chunk;

			this.rowIndex = -1;

			// Recursing skips chunks that hold no rows.
			return this.next();
		}

		return false;
	}

	@Override
	public Object getColumn(final int index) throws DecodeException {
		final Object[] values = this.currentChunk.rows.getRow(this.rowIndex);
		return values[index];
	}

	@Override
	public int getRowCount() {
		// Loads the chunks still to come, so the count covers them too.
		final Chunk current = this.currentChunk;
		int count = current.rows.size();
		for (Chunk chunk = this.chunks.get((current.index + 1) + ""); chunk != null; chunk = this.chunks.get((chunk.index + 1) + "")) {
			if (null == chunk.rows) {
				this.loadChunk(chunk);
			}
			count += chunk.rows.size();
		}
		this.currentChunk = current;
		return count;
	}

	@Override
	public void close() throws DecodeException {
		if (this.currentChunk != null) {
			this.currentChunk.rows.release();
			this.currentChunk = null;
		}

		// Chunks that were requested but never loaded have no rows and are only dropped from the
		// map.
		final Enumeration keys = StringUtil.keys(this.chunks);
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final Chunk chunk = this.chunks.get(key);
			if (chunk.rows != null) {
				chunk.rows.release();
			}
		}
		this.chunks.clear();
	}

	@Override
	public boolean previous() throws DecodeException {
		if (!this.scrollable) {
			return false;
		}

		final int currentIndex = this.currentChunk.index;
		final Chunk chunk = this.chunks.get((currentIndex - 1) + "");
		final boolean moved = chunk != null;
		if (moved) {
			this.currentChunk = chunk;
			this.lastCursorId = chunk.cursorId;
			this.rowIndex = -1;
		}
		return moved;
	}

	@Override
	public boolean setRowIndex(final int index) throws DecodeException {
		this.rowIndex = index;
		return true;
	}

	@Override
	public boolean last() throws DecodeException {
		if (!this.scrollable) {
			return false;
		}

		// Loads the chunks still to come and moves to the last one.
		Chunk chunk = this.currentChunk;
		for (Chunk c = chunk; c != null; c = this.chunks.get((c.index + 1) + "")) {
			if (null == c.rows) {
				this.loadChunk(c);
			}
			chunk = c;
		}
		this.currentChunk = chunk;
		this.lastCursorId = chunk.cursorId;
		this.rowIndex = -1;
		return true;
	}

	private void requestFirstChunk(final byte[] query, final byte[] projection) throws DecodeException {

		final int id = this.requestId;
		final byte[] bytes = RequestEncoder.buildQuery(id, this.request.databaseName, this.request.collectionName, query, projection,
		        this.request.skip, this.request.limit, this.request.flags);

		final ResponseStream reply = ResponseStream.create(this.request.timeout);
		// Registered before the send, so the dispatcher already has a buffer for the id when the
		// reply comes back.
		this.dispatcher.registerHandler(id, reply);

		this.connection.send(bytes);

		final Reply replyInfo = Reply.read(reply, id);
		if (replyInfo.isError()) {
			try {
				this.throwServerError(reply);
			} finally {
				this.dispatcher.removeHandler(replyInfo.getHeader().getRequestId());
			}
		} else {
			if (this.request.limit != 0) {
				this.rowsLeft -= replyInfo.getReturnedCount();
			}
			this.lastCursorId = replyInfo.getCursorId();
			if (0L != this.lastCursorId && (this.rowsLeft > 0 || 0 == this.request.limit)) {
				// Never asks for more than the rows still allowed, for example min(149, 100) = 100
				// with a fetch size of 100.
				int fetchSize = this.settings.fetchSize;
				if (this.rowsLeft > 0) {
					fetchSize = Math.min(this.rowsLeft, fetchSize);
				}
				this.requestChunk(this.lastCursorId, fetchSize);
			}
			final Chunk chunk = new Chunk();
			chunk.packet = reply;
			chunk.rows = new MemoryRowStore();
			chunk.requestId = id;
			chunk.cursorId = this.lastCursorId;
			this.chunks.put(chunk.index + "", chunk);
			final DataParser sink = this.parserFactory.createParser(chunk.rows);
			this.currentChunk = chunk;
			this.feedParser(reply, sink);
		}
		// Unregisters by the id in the reply header once the reply has been parsed.
		this.dispatcher.removeHandler(replyInfo.getHeader().getRequestId());
	}

	private void throwServerError(final ResponseStream reply) throws DecodeException {
		final RowStore result = new MemoryRowStore();
		// A server error reply carries code, $err and errmsg; errmsg is used when $err is empty.
		final FieldRef[] fields = FieldRef.ofList("code, $err, errmsg", "code, $err, errmsg");
		this.feedParser(reply, new FieldExtractor(this.connection.getSettings(), result, fields));
		final Object[] values = result.getRow(0);
		final String code = (String) values[0];
		String error = (String) values[1];
		if (StringUtil.isNullOrEmpty(error)) {
			error = (String) values[2];
		}
		throw MessageFormatter.createException("ReplyResultSet", "Error code: [{0}] - \"{1}\".", new Object[] { code, error });
	}

	private void requestChunk(final long cursorId, final int fetchSize) throws DecodeException {
		final int id = this.connection.nextRequestId();
		final byte[] bytes = RequestEncoder.buildFetchMore(id, this.request.databaseName, this.request.collectionName, fetchSize, cursorId);

		final ResponseStream packet = ResponseStream.create(this.request.timeout);
		this.dispatcher.registerHandler(id, packet);

		this.connection.send(bytes);

		final Chunk chunk = new Chunk();
		chunk.packet = packet;
		chunk.rows = null;
		chunk.requestId = id;
		chunk.index = ++this.chunkCount;
		this.chunks.put(chunk.index + "", chunk);
	}

	private void loadChunk(final Chunk chunk) throws DecodeException {
		final Reply replyInfo = Reply.read(chunk.packet, chunk.requestId);
		if (replyInfo.isError()) {
			try {
				this.throwServerError(chunk.packet);
			} finally {
				this.dispatcher.removeHandler(replyInfo.getHeader().getRequestId());
			}
		} else {
			if (this.request.limit != 0) {
				// Reduces rowsLeft by the rows in this reply, as requestFirstChunk does for the
				// first reply.
				this.rowsLeft -= replyInfo.getReturnedCount();
			}
			this.lastCursorId = replyInfo.getCursorId();
			if (0L != this.lastCursorId && (this.rowsLeft > 0 || 0 == this.request.limit)) {
				int fetchSize = this.settings.fetchSize;
				if (this.rowsLeft > 0) {
					fetchSize = Math.min(this.rowsLeft, fetchSize);
				}
				this.requestChunk(this.lastCursorId, fetchSize);
			}
			chunk.rows = new MemoryRowStore();
			chunk.cursorId = this.lastCursorId;
			final DataParser sink = this.parserFactory.createParser(chunk.rows);
			this.feedParser(chunk.packet, sink);
			this.currentChunk = chunk;
		}
		this.dispatcher.removeHandler(replyInfo.getHeader().getRequestId());
	}

	/**
	 * Copies the reply into the parser in 4096-byte pieces until read returns -1. A read of 0 only
	 * loops again. The shared buffer means two calls must never run at once on one cursor.
	 */
	private void feedParser(final ResponseStream packet, final DataParser sink) throws DecodeException {
		int count;
		do {
			count = packet.read(this.buffer);
			if (count > 0) {
				try {
					sink.feed(this.buffer, 0, count);
				} catch (final Exception ex) {
					throw new DecodeException("feedData2Parser", ExceptionFormatter.messageOf(ex));
				}
			}
		} while (-1 != count);
	}

	/**
	 * rows stays null until loadChunk has read the reply; cursorId is the one that reply
	 * returned; index is the chunk's place in the reply, its key in chunks.
	 */
	private class Chunk {
		public ResponseStream packet;
		public RowStore rows;
		public int requestId;
		public int index;
		public long cursorId;
	}
}
