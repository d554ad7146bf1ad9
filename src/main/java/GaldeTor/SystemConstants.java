/*
 * Builds BSON request bodies from JSON-like text. toQuery and countCommand open a document through
 * BsonWriter, and writeBody parses the text and walks it with writeValue, which maps objects,
 * arrays, shell-style ISODate and ObjectId values, and scalars onto BSON elements. buildQuery
 * wraps such a filter with any modifiers and passes it to RequestEncoder as an OP_QUERY, and
 * parseReply reads a reply at an offset. The admin database and $cmd collection names are kept
 * alongside for the system commands.
 */
package GaldeTor;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * Names and documents of the server's system commands, and the second way in to the OP_QUERY
 * encoder: by namespace and JSON text.
 */
public class SystemConstants {
	/**
	 * Matches only a whole string such as ObjectId('...'). Group 1 is the function name and group
	 * 2 the text between the quotes; the greedy .* runs to the last quote.
	 */
	private static final Pattern SHELL_VALUE = Pattern.compile("(ISODate|ObjectId)\\(\\s*[\"'](.*)[\"']\\s*\\)");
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
		// Writes the count element first, then the filter as the query sub-document; a blank
		// filter leaves that sub-document empty.
		BsonWriter writer = new BsonWriter(null);
		writer.startDocument();
		writer.startElement("count", FeatureFlags.TYPE_STRING);
		writer.setValue(collection);
		writer.endElement();
		writer.startElement("query", FeatureFlags.TYPE_DOCUMENT);
		writeBody(writer, filter);
		writer.endElement();
		writer.endDocument();
		return writer.toByteArray();
	}

	/**
	 * The BSON document of a JSON or shell-style text such as {a: 1, "b": {$gt: 2.5}}; an empty
	 * document for blank text.
	 */
	public static byte[] toQuery(String json) {
		BsonWriter writer = new BsonWriter(null);
		writer.startDocument();
		writeBody(writer, json);
		writer.endDocument();
		return writer.toByteArray();
	}

	/**
	 * An OP_QUERY on the namespace "db.collection" with the JSON filter. A modifiers document
	 * (options) wraps the filter as {$query: filter, ...modifiers}.
	 */
	public static byte[] buildQuery(int requestId, String namespace, String filter, byte[] projection, byte[] options,
			int skip, int numberToReturn, boolean slaveOk) {
		byte[] query = toQuery(filter);
		// An empty BSON document is 5 bytes, the 4-byte length and the closing 0, so only
		// modifiers with at least one element cause the filter to be wrapped.
		if (options != null && options.length > 5) {
			byte[] name = "$query".getBytes(Charsets.DEFAULT_CHARSET);
			// The new document is its 4-byte length, the $query element (type byte, name, its 0
			// terminator, the filter document), the modifier elements without their own length and
			// closing 0, and a final 0. For a 5-byte filter and 12-byte options this is
			// 4+1+name.length+1+5+7+1 bytes.
			int length = 4 + 1 + name.length + 1 + query.length + (options.length - 5) + 1;
			byte[] wrapped = new byte[length];
			// The length is written little-endian, lowest byte first.
			wrapped[0] = (byte) length;
			wrapped[1] = (byte) (length >>> 8);
			wrapped[2] = (byte) (length >>> 16);
			wrapped[3] = (byte) (length >>> 24);
			wrapped[4] = FeatureFlags.TYPE_DOCUMENT;
			System.arraycopy(name, 0, wrapped, 5, name.length);
			// The name's terminator at 5+name.length and the final byte are never written, so they
			// keep the array's default 0.
			System.arraycopy(query, 0, wrapped, 6 + name.length, query.length);
			// Copying starts at offset 4 to skip the options' length prefix and stops before their
			// closing 0.
			System.arraycopy(options, 4, wrapped, 6 + name.length + query.length, options.length - 5);
			query = wrapped;
		}
		// The namespace splits at its first dot, so shop.orders.items gives database shop and
		// collection orders.items. A namespace with no dot makes substring throw.
		int dot = namespace.indexOf('.');
		return RequestEncoder.buildQuery(requestId, namespace.substring(0, dot), namespace.substring(dot + 1), query,
				projection, skip, numberToReturn, slaveOk ? 4 : 0);
	}

	/** The reply fields at the offset of the bytes. */
	public static Reply parseReply(byte[] data, int offset) {
		return new Reply(data, offset);
	}

	/**
	 * Writes the members of the JSON object text (none when blank) into the open document:
	 * objects, arrays, strings, numbers (int, long or double), true, false and null. Names may be
	 * unquoted; strings may use single quotes.
	 */
	private static void writeBody(BsonWriter writer, String text) {
		// Blank text writes nothing, leaving the open document empty.
		if (text == null || text.isBlank()) {
			return;
		}
		Object tree;
		try {
			// DEFAULT_ORDERED keeps the members in text order, so the BSON elements follow the
			// order of the text.
			tree = new JSONParser(JSONParser.MODE_PERMISSIVE).parse(text, JSONValue.defaultReader.DEFAULT_ORDERED);
		} catch (ParseException ex) {
			tree = null;
		}
		// A parse failure and a text that is not an object, such as [1,2], both end in the same
		// DecodeException.
		if (!(tree instanceof Map)) {
			throw new DecodeException("toQuery", "Invalid JSON: " + text);
		}
		for (Map.Entry<?, ?> member : ((Map<?, ?>) tree).entrySet()) {
			writeValue(writer, (String) member.getKey(), member.getValue());
		}
	}

	/**
	 * Writes a member; {$date: ...} and ISODate("...") as a BSON date, {$oid: ...} and ObjectId("...")
	 * as an ObjectId.
	 */
	private static void writeValue(BsonWriter writer, String name, Object value) {
		// Non-string values skip the rewrite, because only a string can hold the function form.
		Matcher call = SHELL_VALUE.matcher(value instanceof String ? (String) value : "");
		if (call.matches()) {
			// ObjectId("...") becomes {$oid: ...} and ISODate("...") becomes {$date: ...}, so both
			// take the same path below.
			value = Collections.singletonMap(call.group(1).equals("ISODate") ? "$date" : "$oid", call.group(2));
		}
		// Only a one-member map counts as a date or an ObjectId; a map holding $date and other
		// keys is written as an ordinary document.
		Object date = value instanceof Map && ((Map<?, ?>) value).size() == 1 ? ((Map<?, ?>) value).get("$date") : null;
		Object oid = value instanceof Map && ((Map<?, ?>) value).size() == 1 ? ((Map<?, ?>) value).get("$oid") : null;
		if (date != null || oid != null) {
			writer.startElement(name, date != null ? FeatureFlags.TYPE_DATETIME : FeatureFlags.TYPE_OBJECT_ID);
			String text = String.valueOf(date != null ? date : oid);
			// A string $date is parsed as an ISO instant and written as epoch milliseconds; a
			// 10-character date-only text gets T00:00:00Z appended first, and an unparsable text
			// makes Instant.parse throw. A non-string $date, and any $oid, are written as their
			// text.
			writer.setValue(date instanceof String ? String.valueOf(Instant.parse(text.length() == 10 ? text + "T00:00:00Z" : text).toEpochMilli()) : text);
		} else if (value instanceof Map) {
			// Members are written recursively into the sub-document, in map order.
			writer.startElement(name, FeatureFlags.TYPE_DOCUMENT);
			for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
				writeValue(writer, (String) member.getKey(), member.getValue());
			}
		} else if (value instanceof List) {
			// Array items are written as elements named by their index as text: 0, 1, 2.
			writer.startElement(name, FeatureFlags.TYPE_ARRAY);
			List<?> items = (List<?>) value;
			for (int i = 0; i < items.size(); i++) {
				writeValue(writer, String.valueOf(i), items.get(i));
			}
		} else {
			// null, String, Boolean, Integer and Long values each get their own type; every other
			// value, such as a Double, is written as a double.
			writer.startElement(name, value == null ? FeatureFlags.TYPE_NULL : value instanceof String ? FeatureFlags.TYPE_STRING
					: value instanceof Boolean ? FeatureFlags.TYPE_BOOLEAN : value instanceof Integer ? 16 : value instanceof Long ? 18
					: FeatureFlags.TYPE_DOUBLE);
			// Every scalar is passed as its String.valueOf text, so null is passed as "null".
			writer.setValue(String.valueOf(value));
		}
		// Closes the element in every branch, including the documents and arrays opened above.
		writer.endElement();
	}
}
