/*
 * BerStreamDecoder calls onStart and onName as elements open and close, and onString with each
 * scalar value. names is the stack of open element names, so joining it gives the current path.
 * Rows are collected per document and passed to the RowStore only when that document ends. With a
 * row path, column and status indexes share the same row positions, and width is the longer array.
 * A position filled by both ends with the status value, because status values are copied last.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts rows from BSON documents as BerStreamDecoder reads them. Without a row path each
 * document is one row and the columns are read by their path from the document. With a row path
 * each element of the array there is a row, its columns are read inside the element, and the
 * status fields are read from the document into every row of it. A column that holds a
 * document or an array gets it as JSON text.
 */
public class FieldExtractor implements DataParser, DecoderListener {
	private final BerStreamDecoder decoder = new BerStreamDecoder(this);
	private final RowStore store;
	private final String rowPath;
	private final int rowDepth;
	private final Map<String, Integer> columns = new HashMap<String, Integer>();
	private final Map<String, Integer> status = new HashMap<String, Integer>();
	/** Columns that repeat an earlier column's path, each with the index of that column. */
	private final List<int[]> repeats = new ArrayList<int[]>();
	private final int width;
	private final List<String> names = new ArrayList<String>();
	private final List<Object[]> rows = new ArrayList<Object[]>();
	private Object[] documentRow;
	private Object[] row;
	/** The JSON text of a document or array column being read, its depth, and its types. */
	private StringBuilder json;
	private int jsonDepth;
	private Runnable jsonDone;
	private final List<Integer> jsonTypes = new ArrayList<Integer>();

	public FieldExtractor(ConnectionSettings settings, RowStore store, FieldRef[] fields) {
		this(settings, store, null, fields, new FieldRef[0]);
	}

	public FieldExtractor(ConnectionSettings settings, RowStore store, FieldRef path, FieldRef[] columns,
			FieldRef[] statusFields) {
		this.store = store;
		this.rowPath = path == null ? null : path.getPath();
		// rowDepth counts the parts of the path: "data.items" gives 2, so a row starts at an
		// element three names deep whose first two names are data and items.
		this.rowDepth = rowPath == null ? 0 : ExceptionFormatter.split(rowPath, ".").length;
		index(columns, this.columns, repeats);
		// Repeats of status paths are discarded, so a duplicated status path fills only its first
		// position.
		index(statusFields, this.status, new ArrayList<int[]>());
		this.width = Math.max(columns.length, statusFields.length);
	}

	private static void index(FieldRef[] fields, Map<String, Integer> map, List<int[]> repeats) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null && fields[i].getPath().length() > 0) {
				// A path seen before keeps its first index and the later position is recorded as a
				// repeat; e.g. a, b, a gives a at 0, b at 1, and the pair (2, 0).
				Integer first = map.putIfAbsent(fields[i].getPath(), i);
				if (first != null) {
					repeats.add(new int[] { i, first });
				}
			}
		}
	}

	private void add(Object[] r) {
		for (int[] repeat : repeats) {
			r[repeat[0]] = r[repeat[1]];
		}
		store.add(r);
	}

	@Override
	public void feed(byte[] data, int offset, int length) throws Exception {
		decoder.parse(data, offset, length);
	}

	@Override
	public void onStart(String name, int type) {
		// A null name opens a new top-level document: rows left over are dropped and a blank
		// document row is made.
		if (name == null) {
			rows.clear();
			documentRow = new Object[width];
			return;
		}
		if (json != null) {
			int parent = jsonTypes.get(jsonTypes.size() - 1);
			// A separator goes before every element except the first in its container; json is
			// never empty here, since it starts with a bracket.
			json.append(json.charAt(json.length() - 1) == '{' || json.charAt(json.length() - 1) == '[' ? "" : ", ");
			// Keys are written only when the enclosing container is one opened with '{', not
			// inside '['.
			json.append(parent == 3 ? quote(name) + ": " : "").append(type == 3 ? "{" : type == 4 ? "[" : "");
			jsonTypes.add(type);
			names.add(name);
			return;
		}
		names.add(name);
		// The element directly under the row path starts a row; the path must match exactly, case
		// included.
		if (rowPath != null && names.size() == rowDepth + 1 && rowPath.equals(join(0, rowDepth))) {
			row = new Object[width];
		} else if (type == 3 || type == 4) {
			startJson(type);
		}
	}

	/** Starts the JSON text of a document or array when it is a column's value. */
	private void startJson(int type) {
		final Object[] target;
		final Integer index;
		if (rowPath == null) {
			target = documentRow;
			index = columns.get(join(0, names.size()));
		} else if (row != null && names.size() > rowDepth + 1) {
			target = row;
			index = columns.get(join(rowDepth + 1, names.size()));
		} else {
			target = null;
			index = null;
		}
		if (index != null) {
			json = new StringBuilder(type == 3 ? "{" : "[");
			jsonDepth = names.size();
			jsonTypes.clear();
			jsonTypes.add(type);
			// target and index are captured now, because the text is stored only when this element
			// closes in onName.
			jsonDone = () -> target[index] = json.toString();
		}
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	@Override
	public void onString(String value) {
		if (json != null) {
			int type = jsonTypes.get(jsonTypes.size() - 1);
			// Values of types 1, 8, 16, 17 and 18 are written bare, and the rest as quoted
			// strings.
			json.append(value == null ? "null" : type == 1 || type == 8 || type == 16 || type == 17 || type == 18 ? value : quote(value));
			// The fields inside may be columns too, as a.b beside a.
		}
		// Without a row path every value goes to the document row. With one, status paths are
		// matched from the root and column paths from inside the row element.
		if (rowPath == null) {
			set(documentRow, columns, join(0, names.size()), value);
			return;
		}
		set(documentRow, status, join(0, names.size()), value);
		if (row != null && names.size() > rowDepth + 1) {
			set(row, columns, join(rowDepth + 1, names.size()), value);
		}
	}

	@Override
	public void onName(String name) {
		if (name == null) {
			// A null name closes the document; copying status values here means status fields that
			// come after the array still reach every row.
			if (rowPath == null) {
				add(documentRow);
			}
			for (Object[] r : rows) {
				for (Map.Entry<String, Integer> e : status.entrySet()) {
					r[e.getValue()] = documentRow[e.getValue()];
				}
				add(r);
			}
			rows.clear();
			return;
		}
		if (json != null) {
			int type = jsonTypes.remove(jsonTypes.size() - 1);
			json.append(type == 3 ? "}" : type == 4 ? "]" : "");
			// The JSON text is complete when the element that started it closes.
			if (names.size() == jsonDepth) {
				jsonDone.run();
				json = null;
			}
			names.remove(names.size() - 1);
			return;
		}
		// Closing the row element moves the finished row into the document's list.
		if (row != null && names.size() == rowDepth + 1) {
			rows.add(row);
			row = null;
		}
		names.remove(names.size() - 1);
	}

	@Override
	public void onError(int code, String message) {
		throw new DecodeException("FieldExtractor", message);
	}

	private static void set(Object[] target, Map<String, Integer> map, String path, String value) {
		Integer index = map.get(path);
		if (index != null) {
			target[index] = value;
		}
	}

	private String join(int from, int to) {
		return String.join(".", names.subList(from, to));
	}
}
