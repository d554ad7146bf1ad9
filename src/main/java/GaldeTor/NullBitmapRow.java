/*
 * Row whose null columns are flagged in a boolean array beside the inherited values.
 */
package GaldeTor;

/**
 * NBCROW: a row whose null columns are marked in a bitmap instead of being sent.
 */
public class NullBitmapRow extends ReturnValueRow {
    /**
     * The array is stored as given, with no check that its length matches the values.
     */
    public final boolean[] nulls;

    public NullBitmapRow(boolean[] nulls, Object[] values) {
        super(values);
        this.nulls = nulls;
    }
}
