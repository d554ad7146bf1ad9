/*
 * Crypto exception raised for hash algorithm failures, carrying only a message.
 */
package GaldeTor;

/**
 * An error of a hash algorithm.
 */
public class HashException extends CryptoException
{
	public HashException(String message)
	{
		super(message);
	}
}
