/*
 * The * column: no table, no alias, name "*".
 */
package GaldeTor;

/**
 * The * of a select list or of COUNT(*).
 */
public class AllColumns extends ColumnExpression {

    public AllColumns() {
        super(null, "*", null);
    }
}
