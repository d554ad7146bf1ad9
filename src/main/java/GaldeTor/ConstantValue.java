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

    public int getDataType() {
        return this.dataType;
    }

    public Object getValue() {
        return this.value;
    }
}
