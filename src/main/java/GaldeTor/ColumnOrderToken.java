/*
 * Keeps the caller's array itself; nothing here checks the ordinals against any columns.
 */
package GaldeTor;

/**
 * ORDER: the ordinals of the columns a result is sorted by.
 */
public class ColumnOrderToken implements Token {
    public final int[] ordinals;

    public ColumnOrderToken(int[] ordinals) {
        this.ordinals = ordinals;
    }
}
