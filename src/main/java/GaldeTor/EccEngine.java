/*
 * Signs and verifies digests that are already computed, with ECDSA through the JCA Signature
 * class. Both methods use the key stored by importKey, so importKey must be called before sign or
 * verify.
 */
package GaldeTor;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * ECDSA over a digest; signatures are r || s (IEEE P1363).
 */
public class EccEngine
	extends StreamCipherParams
{
	private EccPublicKey key;

	public void importKey(EccPublicKey key)
		throws CryptoException
	{
		this.key = key;
	}

	public byte[] sign(byte[] digest)
		throws CryptoException
	{
		try
		{
			// NONEwithECDSA signs the bytes as given and does not hash them again, so the caller
			// supplies the digest.
			Signature signer = Signature.getInstance("NONEwithECDSAinP1363Format");
			signer.initSign(key.getPrivateKey());
			signer.update(digest);
			return signer.sign();
		}
		catch (GeneralSecurityException ex)
		{
			throw new CryptoException("ECDSA signing failed: " + ex.getMessage());
		}
	}

	public boolean verify(byte[] digest, byte[] sig)
		throws CryptoException
	{
		try
		{
			Signature verifier = Signature.getInstance("NONEwithECDSAinP1363Format");
			verifier.initVerify(key.getPublicKey());
			verifier.update(digest);
			return verifier.verify(sig);
		}
		catch (SignatureException ex)
		{
			// A malformed signature is reported as a failed check, not as an error.
			return false;
		}
		catch (GeneralSecurityException ex)
		{
			throw new CryptoException("ECDSA verification failed: " + ex.getMessage());
		}
	}
}
