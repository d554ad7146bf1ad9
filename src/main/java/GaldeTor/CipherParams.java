/*
 * Subclasses take the mode and padding numbers, the key and the IV through setters, and produce
 * the counter-mode key stream one block per getOutput call. setCounter sets the counter that the
 * following blocks start from.
 */
package GaldeTor;

/**
 * A symmetric algorithm made by name by the registry: parameter one is the mode and parameter two
 * the padding (SymmetricCipher numbering); getOutput gives the cipher's output for the next
 * counter block (IV + counter, big-endian), the key stream of counter mode in ECB.
 */
public abstract class CipherParams
{
	public abstract void setParamOne(int value);

	public abstract void setParamTwo(int value);

	public abstract void setKey(byte[] key)
		throws CryptoException;

	public abstract void setIv(byte[] iv)
		throws CryptoException;

	public abstract byte[] getOutput()
		throws CryptoException;

	public abstract void setCounter(int counter)
		throws CryptoException;
}
