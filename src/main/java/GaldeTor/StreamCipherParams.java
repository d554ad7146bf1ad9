package GaldeTor;

/**
 * Base of the public-key engines (RSA, DSA, ECC) that the registry creates by name.
 */
public abstract class StreamCipherParams
{
	protected int rounds;

	public void setRounds(int rounds)
		throws CryptoException
	{
		this.rounds = rounds;
	}
}
