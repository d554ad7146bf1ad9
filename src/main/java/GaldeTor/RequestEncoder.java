/*
 * Builds complete request messages as byte arrays. Each builder writes the body fields, then frame
 * puts in front a 16-byte header with the total length, the request id, a zero responseTo and the
 * opcode. Every integer is written low byte first.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes the legacy request messages: OP_QUERY (2004) and OP_GET_MORE (2005).
 */
public class RequestEncoder {
	public static final int OP_QUERY = 2004;
	public static final int OP_GET_MORE = 2005;

	/**
	 * An OP_QUERY on the namespace db.coll; an empty query document when query is null, no field
	 * selector when fields is null.
	 */
	public static byte[] buildQuery(int requestId, String database, String collection, byte[] query, byte[] fields,
			int skip, int numberToReturn, int flags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, flags);
		writeCString(out, database + "." + collection);
		writeInt(out, skip);
		writeInt(out, numberToReturn);
		// A null query becomes the fixed five-byte empty document; fields is appended only when
		// given.
		out.writeBytes(query != null ? query : new byte[] { 5, 0, 0, 0, 0 });
		if (fields != null) {
			out.writeBytes(fields);
		}
		return frame(requestId, OP_QUERY, out.toByteArray());
	}

	/** An OP_GET_MORE for the next numberToReturn documents of the cursor. */
	public static byte[] buildFetchMore(int requestId, String database, String collection, int numberToReturn,
			long cursorId) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, 0);
		writeCString(out, database + "." + collection);
		writeInt(out, numberToReturn);
		// The 64-bit cursor id goes out as its low 32 bits, then its high 32 bits, so
		// 0x0000000100000002 is written as 2, then 1.
		writeInt(out, (int) cursorId);
		writeInt(out, (int) (cursorId >>> 32));
		return frame(requestId, OP_GET_MORE, out.toByteArray());
	}

	private static byte[] frame(int requestId, int opCode, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length counts the header too, so a 30-byte body gives 46.
		writeInt(out, 16 + body.length);
		writeInt(out, requestId);
		writeInt(out, 0);
		writeInt(out, opCode);
		out.writeBytes(body);
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// ByteArrayOutputStream.write keeps only the low eight bits of each shifted value.
		out.write(value);
		out.write(value >>> 8);
		out.write(value >>> 16);
		out.write(value >>> 24);
	}

	private static void writeCString(ByteArrayOutputStream out, String value) {
		// UTF-8 encoding means a non-ASCII name can take more than one byte per character before
		// the zero terminator.
		out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
		out.write(0);
	}
}
