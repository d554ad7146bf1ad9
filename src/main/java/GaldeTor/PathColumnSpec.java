/*
 * Adds no behaviour beyond ColumnSpec and passes the path, column name and table straight through;
 * only its type distinguishes it.
 */
package GaldeTor;

/**
 * A column named by a path that differs from its flattened column name: the name is the path, the
 * alias the column name the metadata knows it by.
 */
public class PathColumnSpec extends ColumnSpec {

    public PathColumnSpec(String path, String columnName, CollectionRef table) {
        super(path, columnName, table);
    }
}
