/*
 * An immutable triple fixed by the constructor with no checks, so name and value may be null and
 * the type code is never matched against the value.
 */
package GaldeTor;

/**
 * A named, typed value: a parameter of a query, with its java.sql.Types code.
 */
public class Attribute {
    private final String name;

    private final int dataType;

    private final Object value;

    public Attribute(String name, int dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public int getDataType() {
        return this.dataType;
    }

    public Object getValue() {
        return this.value;
    }
}
