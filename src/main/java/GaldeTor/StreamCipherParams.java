package GaldeTor;

/**
 * Base of the public-key engines (RSA, DSA, ECC) that the registry creates by name.
 */
public abstract class StreamCipherParams
{
	/** CryptoUtils.setStreamParam's rounds: the public-key engines have none, so it is not kept. */
	public void setRounds(int rounds)
		throws CryptoException
	{
	}
}
