/*
 * RowStore backed by an ArrayList, keeping rows in the order they were added.
 */
package GaldeTor;

import java.util.ArrayList;

/**
 * Rows held in memory.
 */
public class MemoryRowStore implements RowStore {
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public void add(Object[] row) {
		// The array reference itself is stored, so later changes to it alter the stored row.
		rows.add(row);
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public Object[] getRow(int index) {
		return rows.get(index);
	}

	@Override
	public void release() {
		// release empties the store, so size() returns 0 afterwards and getRow throws for any
		// index.
		rows.clear();
	}
}
