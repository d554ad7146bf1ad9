/*
 * Carries the value bound to one ? mark as an Attribute with a name, a data type and the value.
 */
package GaldeTor;

/**
 * A parameter value of one run: the Attribute of a ? mark with the value bound to it.
 */
public class QueryParameter extends Attribute {

    public QueryParameter(String name, int dataType, Object value) {
        super(name, dataType, value);
    }
}
