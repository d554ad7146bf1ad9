package GaldeTor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An RSA key for CryptoUtils: the public key, and the private key when it is known (signing,
 * decryption).
 */
public class RsaPublicKey
{
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public RsaPublicKey(PublicKey publicKey, PrivateKey privateKey)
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
