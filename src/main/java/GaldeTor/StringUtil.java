package GaldeTor;

/**
 * Static string helpers.
 */
public class StringUtil {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty(String s) {
    return isNullOrEmpty(s);
  }

  public static boolean areEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static String getMessage(Exception ex) {
    return ExceptionFormatter.messageOf(ex);
  }

  /** The keys of the map, as an Enumeration over a copy. */
  public static java.util.Enumeration keys(java.util.HashMap map) {
    return java.util.Collections.enumeration(new java.util.ArrayList<Object>(map.keySet()));
  }
}
