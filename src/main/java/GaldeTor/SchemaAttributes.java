/*
 * Keeps names and values in two parallel Vectors, where the same index pairs a name with its
 * value. setAttribute is the only writer: it either appends to both lists or replaces an entry in
 * values, which keeps the two aligned.
 */
package GaldeTor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Named attribute values of one row or item, in the order they were first set.
 */
public class SchemaAttributes {
  private final Vector<String> names = new Vector<String>();
  private final Vector<String> values = new Vector<String>();

  /** The value of the attribute, or null if it is not set. */
  public String getAttribute(String name) {
    int i = names.indexOf(name);
    return i < 0 ? null : values.get(i);
  }

  public void setAttribute(String name, String value) {
    int i = names.indexOf(name);
    if (i < 0) {
      names.add(name);
      values.add(value);
    } else {
      values.set(i, value);
    }
  }

  /** The names that match the pattern, where * stands for any text; in the order they were set. */
  public String[] findNames(String pattern) {
    // \Q...\E quotes the pattern text literally, and each * closes the quote, inserts .*, and
    // reopens it. For example, "col*" becomes \Qcol\E.*\Q\E, which matches col and colA but not
    // xcol, because matches() needs the whole name.
    String regex = "\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E";
    java.util.List<String> found = new java.util.ArrayList<String>();
    for (String name : names) {
      if (name.matches(regex)) {
        found.add(name);
      }
    }
    return found.toArray(new String[0]);
  }

  public Enumeration<String> names() {
    return names.elements();
  }
}
