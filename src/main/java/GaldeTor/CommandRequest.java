/*
 * Describes one OP_QUERY as plain public fields that callers fill in before it is sent. The two
 * constructors set the namespace and the SlaveOk flag, and one of them also sets a limit. toQuery
 * then builds the query document from either the raw query or the filter and sort.
 */
package GaldeTor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One OP_QUERY a cursor sends: its namespace, query document, field selector, skip, number to
 * return (the limit; negative for a single batch) and flags.
 */
public class CommandRequest {
	public String databaseName;
	public String collectionName;
	/** The query or command document. */
	public byte[] query;
	/** The field selector, or null for whole documents. */
	public byte[] projection;
	public int skip;
	/** numberToReturn: 0 for the server's batch size, -n for one batch of n. */
	public int limit;
	/** The OP_QUERY flags: 4 is SlaveOk. */
	public int flags;
	/** The seconds a reply is waited for (0 for the default). */
	public int timeout;

	/** A find's filter and sort documents, sent when query is null (see toQuery). */
	public byte[] filter;
	public byte[] sort;

	public CommandRequest(String databaseName, String collectionName, boolean slaveOk) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		// The SlaveOk bit has the value 4, and no other flag is set here.
		this.flags = slaveOk ? 4 : 0;
	}

	/**
	 * A find on the table's collection, in the given database or else the table's, returning up to
	 * limit documents (0 for all).
	 */
	public CommandRequest(CollectionRef client, String databaseName, int limit) {
		this(databaseName != null ? databaseName : client.getDatabase(), NamespaceRef.of(client).collectionName, false);
		this.limit = limit;
	}

	/**
	 * The document the OP_QUERY sends: query; else the filter, under $query beside $orderby when
	 * there is a sort.
	 */
	byte[] toQuery() {
		// With no filter, the empty BSON document is used: the length 5, then the terminating
		// zero. This matches every document.
		byte[] match = (filter != null) ? filter : new byte[] { 5, 0, 0, 0, 0 };
		// A set query always wins, and the filter and sort are ignored then. Without a sort, the
		// filter goes out bare.
		if (query != null || sort == null)
			return (query != null) ? query : match;
		// The 23 extra bytes are the 4-byte length, the type byte and "$query\0" (7 bytes), the
		// type byte and "$orderby\0" (9 bytes), and the final terminator. Each 3 marks an embedded
		// document element.
		ByteBuffer doc = ByteBuffer.allocate(match.length + sort.length + 23).order(ByteOrder.LITTLE_ENDIAN);
		doc.putInt(doc.capacity()).put((byte) 3).put("$query\0".getBytes(StandardCharsets.US_ASCII)).put(match)
				.put((byte) 3).put("$orderby\0".getBytes(StandardCharsets.US_ASCII)).put(sort).put((byte) 0);
		return doc.array();
	}
}
