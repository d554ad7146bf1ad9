/*
 * A select-list column whose result type comes from its aggregate function and the sampled
 * statistics of the aggregated field.
 */
package GaldeTor;

/**
 * A select-list column that is an aggregate: its result type follows the function and its field.
 */
public class AggregateColumnSpec extends ColumnSpec {
    private final AggregateFunction function;

    public AggregateColumnSpec(String name, String alias, CollectionRef table, AggregateFunction function) {
        super(name, alias, table);
        this.function = function;
    }

    /**
     * The BSON type code of the result: a long for COUNT, a double for AVG, for SUM a long over
     * whole numbers else a double, and the field's sampled type for MIN and MAX.
     */
    public int typeOf(SchemaStats stats) {
        String fn = function.getName();
        ColumnStats field = stats.find(((ColumnExpression) function.getArguments().get(0)).getName());
        // A field missing from the stats counts as BSON string (2), so MIN or MAX over it reports
        // a string and SUM a double.
        int type = (field == null) ? 2 : field.getType();
        if (fn.startsWith("count"))
            return 18;
        if (fn.equals("avg"))
            return 1;
        if (fn.equals("sum"))
            return (type == 16 || type == 18) ? 18 : 1;
        return type;
    }
}
