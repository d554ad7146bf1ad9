package GaldeTor;

/**
 * An ORDER BY item: a column and its direction.
 */
public class SortColumn {
    private final SqlExpression expression;

    private final SortDirection direction;

    public SortColumn(SqlExpression expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public SqlExpression getExpression() {
        return this.expression;
    }

    /**
     * The field name of the sorted column.
     */
    public String getName() {
        return ((ColumnExpression) this.expression).getName();
    }

    public SortDirection getDirection() {
        return this.direction;
    }
}
