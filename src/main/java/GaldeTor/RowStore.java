/*
 * Holds the rows extracted from one reply, by index, until released.
 */
package GaldeTor;

/**
 * The rows extracted from one reply.
 */
public interface RowStore {
	void add(Object[] row);

	int size();

	Object[] getRow(int index);

	void release();
}
