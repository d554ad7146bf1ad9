/*
 * Splits a table name at its first dot into a collection name and a FieldRef path. The path is
 * null for a plain collection, which lets find tell a nested-array table from an ordinary one.
 */
package GaldeTor;

/**
 * A table name read as a namespace: the collection, and the path of an array inside its
 * documents whose elements are the rows ("orders.items", "$cmd.databases").
 */
public class NamespaceRef {
  public final String databaseName;
  public final String collectionName;
  /** The array's path; null when the table is the collection itself. */
  public final FieldRef path;

  private NamespaceRef(String databaseName, String collectionName, FieldRef path) {
    this.databaseName = databaseName;
    this.collectionName = collectionName;
    this.path = path;
  }

  /** "collection.path.to.array": the collection up to the first dot, the path after it. */
  public static NamespaceRef parse(String name) {
    // This public form leaves the database null; only of() fills it in from a CollectionRef.
    return parse(null, name);
  }

  private static NamespaceRef parse(String database, String name) {
    // Only the first dot splits. For example, "orders.items.sku" gives collection "orders" and
    // path "items.sku", and "$cmd.databases" gives "$cmd" and "databases".
    int dot = name.indexOf('.');
    if (dot < 0) {
      // A name with no dot is a plain collection, with a null path.
      return new NamespaceRef(database, name, null);
    }
    String path = name.substring(dot + 1);
    return new NamespaceRef(database, name.substring(0, dot), FieldRef.of(path, path));
  }

  public static NamespaceRef of(CollectionRef ref) {
    return parse(ref.getDatabase(), ref.getName());
  }

  /** The reference as a namespace when its name has a path, else null (a plain collection). */
  public static NamespaceRef find(CollectionRef ref, DbConnection connection) {
    NamespaceRef namespace = of(ref);
    // A reference with no dot gives null, so callers treat it as an ordinary collection.
    return namespace.path != null ? namespace : null;
  }
}
