/*
 * Builds the immutable field list that row extraction reads, from a SELECT's column specs.
 */
package GaldeTor;

/**
 * The fields a query reads, as the row extraction takes them: one FieldRef per column of the
 * select list (the field's path, named by the label), and the status fields of a command reply.
 */
public class ParsedQuery {
  public final FieldRef[] columns;
  public final FieldRef[] statusFields;

  private ParsedQuery(FieldRef[] columns, FieldRef[] statusFields) {
    this.columns = columns;
    this.statusFields = statusFields;
  }

  /** The fields of a SELECT's select list. */
  public static ParsedQuery from(SelectQuery select) {
    ObjectList<ColumnSpec> list = select.getColumns();
    FieldRef[] columns = new FieldRef[list.size()];
    for (int i = 0; i < columns.length; i++) {
      // Column order follows the select list. Each FieldRef takes the spec's name as its path and
      // the spec's alias as its label.
      columns[i] = FieldRef.of(list.get(i).getName(), list.get(i).getAlias());
    }
    // A SELECT reads no command-reply status, so statusFields is an empty array, never null.
    return new ParsedQuery(columns, new FieldRef[0]);
  }
}
