/*
 * Pairs a literal or precomputed value with its java.sql.Types code, and is immutable.
 */
package GaldeTor;

/**
 * A literal value and its java.sql.Types code.
 */
public class ConstantValue {
    private final int dataType;

    private final Object value;

    public ConstantValue(int dataType, Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * A value computed before the query runs, such as a folded function call. The names are the
     * columns it was computed from; a folded value depends on none, so they are not kept.
     */
    public ConstantValue(int dataType, Object value, String[] names) {
        // The names are dropped, so both constructors give the same object.
        this(dataType, value);
    }

    public int getDataType() {
        return this.dataType;
    }

    public Object getValue() {
        return this.value;
    }
}
