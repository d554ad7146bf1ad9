/*
 * Holds parallel arrays of document field paths and column names. parse and ofList build them from
 * comma-separated text, and items splits a multi-field reference into single-field ones, naming a
 * field by its path when the names run out.
 */
package GaldeTor;

/**
 * Fields of a document by path ("a.b" for nested ones), each with the name of its column. An
 * empty path holds a column's place without reading a field.
 */
public class FieldRef {
	/**
	 * Parallel to names by index; names may be shorter, which items allows for.
	 */
	final String[] paths;
	final String[] names;

	FieldRef(String[] paths, String[] names) {
		this.paths = paths;
		this.names = names;
	}

	public static FieldRef of(String path, String name) {
		return new FieldRef(new String[] { path.trim() }, new String[] { name.trim() });
	}

	/** One FieldRef of the comma-separated paths, named by the comma-separated names. */
	public static FieldRef parse(String paths, String names) {
		return new FieldRef(ExceptionFormatter.split(paths, ","), ExceptionFormatter.split(names, ","));
	}

	/** One FieldRef for each of the comma-separated paths. */
	public static FieldRef[] ofList(String paths, String names) {
		return parse(paths, names).items();
	}

	/** Each field as a FieldRef of its own. */
	public FieldRef[] items() {
		FieldRef[] items = new FieldRef[paths.length];
		for (int i = 0; i < paths.length; i++) {
			// With paths "a,b.c" and names "x", this gives (a, x) and (b.c, b.c); of also trims
			// both strings.
			items[i] = of(paths[i], i < names.length ? names[i] : paths[i]);
		}
		return items;
	}

	/**
	 * Exact, case-sensitive match; the first equal name wins, and -1 means none matched.
	 */
	public int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public int size() {
		return paths.length;
	}

	/**
	 * Only the first path; throws ArrayIndexOutOfBoundsException when there are no paths.
	 */
	public String getPath() {
		return paths[0];
	}
}
