/*
 * Collects ColumnStats for one table in first-seen order. columns is a public mutable list that
 * callers fill, and find() scans it for the first exact, case-sensitive name match, returning null
 * when there is none.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns found in a table's sampled documents, in the order they were first seen.
 */
public class SchemaStats {
  public final String tableName;
  public final List<ColumnStats> columns = new ArrayList<ColumnStats>();

  public SchemaStats(String tableName) {
    this.tableName = tableName;
  }

  public ColumnStats find(String name) {
    for (ColumnStats column : columns) {
      if (column.name.equals(name)) {
        return column;
      }
    }
    return null;
  }
}
