/*
 * Produces an arithmetic progression lazily, handing out each term once. end is inclusive, so
 * start 5, end 11, step 2 gives 5, 7, 9, 11 and then null.
 */
package GaldeTor;

import java.math.BigInteger;

/**
 * The candidates start, start + step, ... up to end; next() gives null after the last.
 */
public class PrimeSequence
{
	private BigInteger current;
	private final BigInteger end, step;

	public PrimeSequence(BigInteger start, BigInteger end, BigInteger step)
	{
		this.current = start;
		this.end = end;
		this.step = step;
	}

	public BigInteger next()
	{
		if (current.compareTo(end) > 0)
			return null;
		BigInteger value = current;
		current = current.add(step);
		return value;
	}
}
