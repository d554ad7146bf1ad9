/*
 * A tableless column expression that keeps its arguments and its text as written, for typing and
 * labelling.
 */
package GaldeTor;

import java.util.List;

/**
 * COUNT, COUNT(DISTINCT), SUM, AVG, MIN or MAX over one argument. The name is count, count_distinct,
 * sum, avg, min or max; without an alias the label is the call as written, such as COUNT(*).
 */
public class AggregateFunction extends ColumnExpression {
    private final List<Object> arguments;

    private final String text;

    public AggregateFunction(String name, List<Object> arguments, String text, String alias) {
        super(null, name, alias);
        this.arguments = arguments;
        this.text = text;
    }

    public List<Object> getArguments() {
        return this.arguments;
    }

    @Override
    public String getLabel() {
        // An alias wins over the written call: COUNT(*) AS n labels as n, plain COUNT(*) as
        // COUNT(*).
        return (this.alias != null) ? this.alias : this.text;
    }
}
