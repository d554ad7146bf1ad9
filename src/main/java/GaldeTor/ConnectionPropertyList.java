/*
 * Reads a flat array of property descriptions in which each property takes seven consecutive
 * entries. Index i starts at entry i*7.
 */
package GaldeTor;

/**
 * A driver's connection properties as MongoDbSettings lists them: seven strings per property
 * (display name, description, type, allowed values, default value, group, required flag).
 */
public class ConnectionPropertyList {
  private static final int FIELDS = 7;
  private final String[] entries;

  public ConnectionPropertyList(String[] entries) {
    this.entries = entries;
  }

  /** The number of properties. */
  public int size() {
    // Integer division ignores a trailing partial group. For example, 15 entries give 2
    // properties.
    return entries.length / FIELDS;
  }

  /** The property's name as the session keys it: the display name without its spaces. */
  public String getName(int index) {
    // For example, "Connect On Open" becomes "ConnectOnOpen", with its case kept.
    return entries[index * FIELDS].replace(" ", "");
  }

  /** The default value, "" when the property has none. */
  public String getDefaultValue(int index) {
    // The default value is the fifth of the seven fields, at offset 4.
    return entries[index * FIELDS + 4];
  }
}
