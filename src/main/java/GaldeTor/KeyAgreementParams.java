/*
 * A keyed hash base whose setData passes the given bytes straight to setKey.
 */
package GaldeTor;

/**
 * A keyed hash (HMAC) made by name by the registry; setData sets its key.
 */
public abstract class KeyAgreementParams
	extends KeyedHashBase
{
	public void setData(byte[] keyData)
		throws CryptoException
	{
		setKey(keyData);
	}
}
