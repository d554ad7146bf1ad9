package GaldeTor;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An elliptic-curve key for CryptoUtils: the public key, and the private key when it is known.
 */
public class EccPublicKey
{
	private final PublicKey publicKey;
	private final PrivateKey privateKey;

	public EccPublicKey(PublicKey publicKey, PrivateKey privateKey)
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
