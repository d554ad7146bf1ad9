/*
 * Abstract hash algorithm whose getResult and compute pass straight to the inherited getHash and
 * computeHash. Subclasses give the size.
 */
package GaldeTor;

/**
 * A message digest made by name by the registry (createKeyPairGenerator).
 */
public abstract class KeyPairInfo
	extends HashAlgorithm
{
	/** The hash size in bits. */
	public abstract int getSize();

	public byte[] getResult()
	{
		return getHash();
	}

	public byte[] compute(byte[] data)
	{
		return computeHash(data);
	}
}
