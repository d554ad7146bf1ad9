/*
 * Keyed hash base whose default factory always fails: createDefault calls createUnsupported, which
 * throws CryptoException. setKey stores a clone of the given bytes, so a null key throws, and
 * getKeyCopy hands out another clone.
 */
package GaldeTor;

/**
 * Base class for keyed hash algorithms; keeps a private copy of the key.
 */
public abstract class KeyedHashBase
    extends HashAlgorithm
{
    protected byte[] key = new byte[0];

    public static HashAlgorithm createDefault()
        throws CryptoException
    {
        return createUnsupported("KeyedHashAlgorithm");
    }

    public static HashAlgorithm createUnsupported(String algName)
        throws CryptoException
    {
        throw new CryptoException("Keyed hash algorithm " + algName + " is not supported.");
    }

    public byte[] getKeyCopy()
    {
        return key.clone();
    }

    public void setKey(byte[] keyBytes)
        throws CryptoException
    {
        key = keyBytes.clone();
    }
}
