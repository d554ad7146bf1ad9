/*
 * A checked exception carrying only a message, for failures of the crypto registry and its
 * engines.
 */
package GaldeTor;

/**
 * An error of the crypto registry and its engines: an unknown algorithm, a bad key or data.
 */
public class CryptoException extends Exception
{
	public CryptoException(String message)
	{
		super(message);
	}
}
