/*
 * Immutable name and value pair whose name match ignores case.
 */
package GaldeTor;

/**
 * One "name: value" line: an HTTP header or an iCalendar content line (name with its parameters).
 */
public class NameValueLine {
  private final String name;
  private final String value;

  public NameValueLine(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /** Names match without regard to case. */
  public boolean isNamed(String other) {
    // A null name on this line throws NullPointerException here; a null argument simply does not
    // match.
    return name.equalsIgnoreCase(other);
  }
}
