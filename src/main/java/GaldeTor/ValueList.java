/*
 * Holds the expressions of an IN predicate in one ObjectList, filled through getItems.
 */
package GaldeTor;

/**
 * The parenthesised values on the right of IN.
 */
public class ValueList extends SqlExpression {
    private final ObjectList<SqlExpression> items = new ObjectList<SqlExpression>();

    public ObjectList<SqlExpression> getItems() {
        return this.items;
    }
}
