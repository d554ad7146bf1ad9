/*
 * Holds the options that CommandLineParser.parse reads, keyed by lower-case name in the order each
 * was first given. It keeps only the first argument that matched no option or lacked its value,
 * and run checks that argument and isEmpty before using the options.
 */
package GaldeTor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options given on the command line: each name (lower case, without its dash) with its value, and
 * the first argument that names no known option.
 */
public class CommandLineOptions {
  private final Map<String, String> values = new LinkedHashMap<String, String>();
  private String unknown;

  public boolean has(String name) {
    return values.containsKey(name);
  }

  public String get(String name) {
    return values.get(name);
  }

  public String get(String name, String defaultValue) {
    String value = values.get(name);
    // An option stored without a value, such as a flag or -test with no database, also yields the
    // default here.
    return value == null ? defaultValue : value;
  }

  void put(String name, String value) {
    values.put(name, value);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public String getUnknown() {
    return unknown;
  }

  void setUnknown(String arg) {
    // Later bad arguments are dropped, so the error shows the first one.
    if (unknown == null) {
      unknown = arg;
    }
  }
}
