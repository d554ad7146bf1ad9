/*
 * An immutable tree node that combines sub-conditions with an operator code. Left and right are
 * untyped Objects, so a child may be another node or any other condition value.
 */
package GaldeTor;

/**
 * A logical node over conditions: left AND right, left OR right, or NOT left (right is null).
 */
public class OperatorNode extends SqlExpression {
    public static final int AND = 1;

    public static final int OR = 2;

    public static final int NOT = 4;

    private final Object left;

    private final Object right;

    /**
     * Should be one of AND, OR or NOT, though the constructor accepts any int without checking.
     */
    private final int operator;

    public OperatorNode(Object left, Object right, int operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Object getLeft() {
        return this.left;
    }

    public Object getRight() {
        return this.right;
    }

    public int getOperator() {
        return this.operator;
    }
}
