/*
 * Token carrying the values of one row as an array.
 */
package GaldeTor;

/**
 * ROW: the values of one row.
 */
public class ReturnValueRow implements Token {
    public final Object[] values;

    public ReturnValueRow(Object[] values) {
        this.values = values;
    }
}
