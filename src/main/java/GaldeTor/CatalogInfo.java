/*
 * Immutable value: catalog, name and remarks are set once in the constructor; getters expose
 * catalog and name.
 */
package GaldeTor;

/**
 * A MongoDB database, as a schema of the connection's catalog.
 */
public class CatalogInfo {
  private final String catalog;
  private final String name;
  private final Object remarks;

  public CatalogInfo(String catalog, String name, Object remarks) {
    this.catalog = catalog;
    this.name = name;
    this.remarks = remarks;
  }

  /** The catalog the database belongs to. */
  public String getCatalog() {
    return catalog;
  }

  /** The database's name. */
  public String getName() {
    return name;
  }
}
