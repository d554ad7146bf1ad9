/*
 * Keeps connection properties in a map with case-insensitive names. The object serves as its own
 * metadata, with one fixed catalog name and a table list built from the Tables property.
 */
package GaldeTor;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection a data provider works on: the connection properties as text (names are
 * case-insensitive).
 */
public class DbConnection {
  private final Map<String, String> properties = new HashMap<String, String>();

  public synchronized void setProperty(String name, String value) {
    // Names are lowercased on both write and read, so "Tables" and "TABLES" reach the same entry;
    // both methods lock the instance.
    properties.put(name.toLowerCase(), value);
  }

  public synchronized String getProperty(String name) {
    return properties.get(name.toLowerCase());
  }

  /** The source of the catalog and listed tables that schema building reads: the connection itself. */
  public DbConnection getMetadata() {
    return this;
  }

  /** The one catalog the connection shows; its databases are the schemas. */
  public String getCatalog() {
    return "MongoDB";
  }

  /**
   * The tables the Tables property lists ("a,b,c"), in the schema; none when it is blank.
   */
  public TableInfo[] getTables(String catalog, String schema) {
    String[] names = ExceptionFormatter.split(getProperty("tables"), ",");
    java.util.List<TableInfo> list = new java.util.ArrayList<TableInfo>();
    for (String name : names) {
      // Empty pieces are skipped, so "a,,b" gives two tables.
      if (name.length() > 0) {
        list.add(new TableSchema(catalog, schema, name, "TABLE", null, null, false, null));
      }
    }
    return list.toArray(new TableInfo[0]);
  }
}
