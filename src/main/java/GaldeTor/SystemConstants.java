package GaldeTor;

/**
 * Names and documents of the server's system commands, and the second way in to the OP_QUERY
 * encoder: by namespace and JSON text.
 */
public class SystemConstants {
	public static final String ADMIN_DATABASE = "admin";
	/** The database the list of databases is read from. */
	public static final String METADATA_DATABASE = ADMIN_DATABASE;
	public static final String COMMAND_COLLECTION = "$cmd";

	public static byte[] listDatabasesCommand() {
		return toQuery("{listDatabases: 1}");
	}

	public static byte[] listCollectionsCommand() {
		return toQuery("{listCollections: 1, cursor: {}}");
	}

	/** The count command of the collection for the JSON filter (all documents when blank). */
	public static byte[] countCommand(String collection, String filter) {
		QueryOptions writer = new QueryOptions(null);
		writer.startDocument();
		writer.startElement("count", FeatureFlags.TYPE_STRING);
		writer.setValue(collection);
		writer.endElement();
		writer.startElement("query", FeatureFlags.TYPE_DOCUMENT);
		new JsonReader(filter).readBody(writer);
		writer.endElement();
		writer.endDocument();
		return writer.toDocument();
	}

	/**
	 * The BSON document of a JSON or shell-style text such as {a: 1, "b": {$gt: 2.5}}; an empty
	 * document for blank text.
	 */
	public static byte[] toQuery(String json) {
		QueryOptions writer = new QueryOptions(null);
		writer.startDocument();
		new JsonReader(json).readBody(writer);
		writer.endDocument();
		return writer.toDocument();
	}

	/**
	 * An OP_QUERY on the namespace "db.collection" with the JSON filter. A modifiers document
	 * (options) wraps the filter as {$query: filter, ...modifiers}.
	 */
	public static byte[] buildQuery(int requestId, String namespace, String filter, byte[] projection, byte[] options,
			int skip, int numberToReturn, boolean slaveOk) {
		byte[] query = toQuery(filter);
		if (options != null && options.length > 5) {
			byte[] name = "$query".getBytes(Charsets.DEFAULT_CHARSET);
			int length = 4 + 1 + name.length + 1 + query.length + (options.length - 5) + 1;
			byte[] wrapped = new byte[length];
			wrapped[0] = (byte) length;
			wrapped[1] = (byte) (length >>> 8);
			wrapped[2] = (byte) (length >>> 16);
			wrapped[3] = (byte) (length >>> 24);
			wrapped[4] = FeatureFlags.TYPE_DOCUMENT;
			System.arraycopy(name, 0, wrapped, 5, name.length);
			System.arraycopy(query, 0, wrapped, 6 + name.length, query.length);
			System.arraycopy(options, 4, wrapped, 6 + name.length + query.length, options.length - 5);
			query = wrapped;
		}
		int dot = namespace.indexOf('.');
		return RequestEncoder.buildQuery(requestId, namespace.substring(0, dot), namespace.substring(dot + 1), query,
				projection, skip, numberToReturn, slaveOk ? 4 : 0);
	}

	/** The reply fields at the offset of the bytes. */
	public static Reply parseReply(byte[] data, int offset) {
		return new Reply(data, offset);
	}

	/**
	 * Reads JSON text into a BsonWriter: objects, arrays, strings, numbers (int, long or double),
	 * true, false and null. Names may be unquoted; strings may use single quotes.
	 */
	private static final class JsonReader {
		private final String text;
		private int pos;

		JsonReader(String text) {
			this.text = text == null ? "" : text;
		}

		/** Writes the members of the outer object into the open document. */
		void readBody(BsonWriter writer) {
			if (skipBlank() < 0) {
				return;
			}
			expect('{');
			readMembers(writer, '}');
		}

		private void readMembers(BsonWriter writer, char close) {
			int index = 0;
			if (skipBlank() == close) {
				pos++;
				return;
			}
			while (true) {
				String name = close == ']' ? String.valueOf(index++) : readName();
				if (close == '}') {
					expect(':');
				}
				readValue(writer, name);
				int c = skipBlank();
				pos++;
				if (c == close) {
					return;
				}
				if (c != ',') {
					throw error();
				}
			}
		}

		private void readValue(BsonWriter writer, String name) {
			int c = skipBlank();
			if (c == '{' || c == '[') {
				pos++;
				writer.startElement(name, c == '{' ? FeatureFlags.TYPE_DOCUMENT : FeatureFlags.TYPE_ARRAY);
				readMembers(writer, c == '{' ? '}' : ']');
				writer.endElement();
				return;
			}
			int type;
			String value;
			if (c == '"' || c == '\'') {
				type = FeatureFlags.TYPE_STRING;
				value = readString();
			} else {
				value = readWord();
				if (value.equals("true") || value.equals("false")) {
					type = FeatureFlags.TYPE_BOOLEAN;
				} else if (value.equals("null")) {
					type = FeatureFlags.TYPE_NULL;
				} else if (value.matches("-?\\d+")) {
					long n = Long.parseLong(value);
					type = (n == (int) n) ? 16 : 18;
				} else if (value.matches("-?[\\d.]+([eE][-+]?\\d+)?")) {
					type = FeatureFlags.TYPE_DOUBLE;
				} else {
					throw error();
				}
			}
			writer.startElement(name, type);
			writer.setValue(value);
			writer.endElement();
		}

		private String readName() {
			int c = skipBlank();
			return (c == '"' || c == '\'') ? readString() : readWord();
		}

		private String readWord() {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "$_.-+".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
			}
			if (pos == start) {
				throw error();
			}
			return text.substring(start, pos);
		}

		private String readString() {
			char quote = text.charAt(pos++);
			StringBuilder sb = new StringBuilder();
			while (pos < text.length() && text.charAt(pos) != quote) {
				char c = text.charAt(pos++);
				if (c == '\\' && pos < text.length()) {
					c = text.charAt(pos++);
					if (c == 'u') {
						c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
						pos += 4;
					} else if ("nrtbf".indexOf(c) >= 0) {
						c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
					}
				}
				sb.append(c);
			}
			expect(quote);
			return sb.toString();
		}

		private void expect(char c) {
			if (skipBlank() != c) {
				throw error();
			}
			pos++;
		}

		private int skipBlank() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			return pos < text.length() ? text.charAt(pos) : -1;
		}

		private DecodeException error() {
			return new DecodeException("toQuery", "Invalid JSON at position " + pos + ": " + text);
		}
	}
}
