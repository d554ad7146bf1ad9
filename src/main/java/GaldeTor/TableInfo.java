/*
 * Holds the four identifying values of one table exactly as given to the constructor, fixed for
 * the object's life and read back unchanged by the getters; the type string is stored as passed,
 * with no check against "TABLE" or "VIEW".
 */
package GaldeTor;

/**
 * A table (MongoDB collection): its catalog, schema (database), name and type.
 */
public class TableInfo {
  private final String catalog;
  private final String schema;
  private final String name;
  private final String type;

  public TableInfo(String catalog, String schema, String name, String type) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
    this.type = type;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  /** "TABLE" or "VIEW". */
  public String getType() {
    return type;
  }
}
