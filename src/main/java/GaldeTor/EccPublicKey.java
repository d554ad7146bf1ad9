/*
 * Adds no behaviour to AsymmetricKey; the constructor hands both keys to it unchanged.
 */
package GaldeTor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An elliptic-curve key for CryptoUtils: the public key, and the private key when it is known.
 */
public class EccPublicKey extends AsymmetricKey
{
	public EccPublicKey(PublicKey publicKey, PrivateKey privateKey)
	{
		super(publicKey, privateKey);
	}
}
