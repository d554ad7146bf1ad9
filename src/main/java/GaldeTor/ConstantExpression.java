/*
 * Wraps a ConstantValue as an expression node, handing out its value and a SqlType made from its
 * type code.
 */
package GaldeTor;

/**
 * A literal of the query text: a string, number, boolean, timestamp or NULL.
 */
public class ConstantExpression extends SqlExpression {
    private final ConstantValue value;

    public ConstantExpression(ConstantValue value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value.getValue();
    }

    @Override
    public SqlType getType() {
        // A new SqlType is built on each call from the literal's type code.
        return new SqlType(this.value.getDataType());
    }
}
