/*
 * Stores only the parameter slot number. Binding and lookup happen wherever the expression is
 * evaluated.
 */
package GaldeTor;

/**
 * A ? of the query text. It holds the 0-based position into the query's attributes, where the
 * bound value is found at run time.
 */
public class ParameterExpression extends SqlExpression {
    private final int index;

    public ParameterExpression(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
