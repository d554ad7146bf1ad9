/*
 * Reads element text from a parsed PropertyList by path and moves the list's current element as it
 * goes; a missing path gives "", and toInt turns such text into a number.
 */
package GaldeTor;

/**
 * Reads values out of a PropertyList by path; a path that is missing gives "".
 */
public class PropertyParser {
  /** The text of the element at the path. */
  public String value(PropertyList pl, String path) {
    if (!pl.hasPath(path)) {
      return "";
    }
    // setPath moves the PropertyList's current element, which later getters on the same list will
    // read.
    pl.setPath(path);
    return pl.getText();
  }

  /** The pattern's "%i" is the 0-based index; paths count from 1, so it becomes index + 1. */
  public String valueAt(PropertyList pl, String pattern, int index) {
    // With the pattern "/A/[%i]" and index 0, the path read is "/A/[1]".
    return value(pl, pattern.replace("%i", String.valueOf(index + 1)));
  }

  /** The text of a child ("/NAME") of the element at base. */
  public String childValue(PropertyList pl, String base, String child) {
    return value(pl, base + child);
  }

  /** "" and text that is no number give 0. */
  public int toInt(String s) {
    try {
      // trim lets " 42 " parse as 42; text beyond int range also gives 0.
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
