/*
 * Holds one extra property as a name, its parameter text and a value, with copy and equality
 * helpers that take plain Object references and accept null.
 */
package GaldeTor;

/**
 * A property of the event that has no field of its own, e.g. "X-COLOR" or "X-ROOM;LANGUAGE=en".
 */
public class CustomProperty {
  private final String name;
  private final String parameters;
  private final String value;

  /** Parameters may follow the name after a ';'. */
  public CustomProperty(String name, String value) {
    // Only the first ';' splits, so "A;B;C" gives name "A" and parameters "B;C"; with no ';' the
    // parameters are empty, and a null value is stored as "".
    int semi = name.indexOf(';');
    this.name = semi < 0 ? name : name.substring(0, semi);
    this.parameters = semi < 0 ? "" : name.substring(semi + 1);
    this.value = value == null ? "" : value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getParameters() {
    return parameters;
  }

  public static CustomProperty copyOf(Object source) {
    CustomProperty s = (CustomProperty) source;
    // The name is joined back to its parameters so that the constructor splits them the same way
    // again.
    return s == null ? null : new CustomProperty(s.parameters.length() == 0 ? s.name : s.name + ";" + s.parameters, s.value);
  }

  public static boolean areEqual(Object a, Object b) {
    CustomProperty x = (CustomProperty) a;
    CustomProperty y = (CustomProperty) b;
    // Two nulls are equal; all three parts are compared exactly, so case matters.
    return x == null ? y == null : y != null && x.name.equals(y.name) && x.parameters.equals(y.parameters)
        && x.value.equals(y.value);
  }
}
