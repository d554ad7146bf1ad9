/*
 * Immutable pairing of a name with a value of any type. Neither part is checked for null.
 */
package GaldeTor;

/**
 * A named parameter value of a statement.
 */
public class KeyValue {
    private final String name;

    private final Object value;

    public KeyValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
