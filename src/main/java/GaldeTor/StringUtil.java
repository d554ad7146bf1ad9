/*
 * A null-or-empty test, and a key enumeration over a snapshot, so later changes to the map do not
 * affect it.
 */
package GaldeTor;

/**
 * Static string helpers.
 */
public class StringUtil {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /** The keys of the map, as an Enumeration over a copy. */
  public static java.util.Enumeration keys(java.util.HashMap map) {
    return java.util.Collections.enumeration(new java.util.ArrayList<Object>(map.keySet()));
  }
}
