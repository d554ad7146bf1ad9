/*
 * Hands both keys straight to AsymmetricKey and adds no behaviour of its own.
 */
package GaldeTor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An RSA key for CryptoUtils: the public key, and the private key when it is known (signing,
 * decryption).
 */
public class RsaPublicKey extends AsymmetricKey
{
	public RsaPublicKey(PublicKey publicKey, PrivateKey privateKey)
	{
		super(publicKey, privateKey);
	}
}
