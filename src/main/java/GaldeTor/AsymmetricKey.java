/*
 * Holds both halves of a key immutably: the constructor sets them once with no null checks, so
 * either half may be null.
 */
package GaldeTor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key for CryptoUtils: the public key, and the private key when it is known.
 */
public abstract class AsymmetricKey
{
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	protected AsymmetricKey(PublicKey publicKey, PrivateKey privateKey)
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
}
