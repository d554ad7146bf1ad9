/*
 * An immutable pair of catalog name and schema name, set once in the constructor.
 */
package GaldeTor;

/**
 * A schema (MongoDB database) of a catalog.
 */
public class SchemaInfo {
  private final String catalog;
  private final String name;

  public SchemaInfo(String catalog, String name) {
    this.catalog = catalog;
    this.name = name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getName() {
    return name;
  }
}
