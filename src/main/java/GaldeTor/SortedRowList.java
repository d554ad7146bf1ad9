/*
 * Sorts a copy of the given array once, in the constructor, with the subclass's compare, so the
 * caller's array is never reordered. Rows are then read either by index or by a linear search on
 * keyOf.
 */
package GaldeTor;

import java.util.Arrays;

/**
 * Rows sorted by compare, read by position or by the key that keyOf gives.
 */
public abstract class SortedRowList<T> {
    private final T[] rows;

    public SortedRowList(T[] rows) {
        this.rows = rows.clone();
        Arrays.sort(this.rows, this::compare);
    }

    public T getAt(int i) throws OpException {
        if (i < 0 || i >= rows.length) {
            throw new OpException("SortedRowList", "Row index out of range: " + i);
        }
        return rows[i];
    }

    public T getByKey(String key) throws OpException {
        for (T row : rows) {
            // The scan runs in sorted order, so among rows that share a key the first after
            // sorting wins.
            if (key.equals(keyOf(row))) {
                return row;
            }
        }
        throw new OpException("SortedRowList", "No row with the key " + key);
    }

    public abstract int compare(T a, T b);

    protected abstract String keyOf(T row);
}
