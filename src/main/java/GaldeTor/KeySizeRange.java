/*
 * Immutable triple of minimum, maximum and step key sizes in bits. The constructor sets them once
 * and the getters only read them.
 */
package GaldeTor;

/**
 * The legal key sizes of an algorithm, in bits: min to max in steps (step 0: min only).
 */
public class KeySizeRange
{
	private final int min, max, step;

	public KeySizeRange(int min, int max, int step)
	{
		this.min = min;
		this.max = max;
		this.step = step;
	}

	public int getMin()
	{
		return min;
	}

	public int getMax()
	{
		return max;
	}

	public int getStep()
	{
		return step;
	}
}
