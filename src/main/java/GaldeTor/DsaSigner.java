/*
 * Signs and checks digests with DSA. importParameters turns the key's unsigned byte arrays into
 * numbers and group parameters, and it must run before either operation. signWithAlgorithm needs
 * the private value and returns r and s, each padded to the length of q. verifyWithAlgorithm needs
 * the public value and returns false for a signature it cannot split.
 */
package GaldeTor;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;

/**
 * DSA over a digest of any hash, by BouncyCastle's DSASigner; signatures are r || s, each as long
 * as q. The digest's leftmost bits, as many as q has, are signed, so the hash name is not needed.
 */
public class DsaSigner
	extends StreamCipherParams
{
	private DSAParameters params;
	private BigInteger publicValue, privateValue;

	public void importParameters(DsaPublicKey key)
		throws CryptoException
	{
		// Bytes are read as unsigned, so a leading 0x80 byte stays positive; a null or empty array
		// becomes null.
		BigInteger p = toNumber(key.getP()), q = toNumber(key.getQ()), g = toNumber(key.getG());
		publicValue = toNumber(key.getX());
		privateValue = toNumber(key.getY());
		if (p == null || q == null || g == null)
			throw new CryptoException("DSA key parameters incorrect.");
		params = new DSAParameters(p, q, g);
		// When only the private value is given, the public value is derived as g raised to it mod
		// p, so that key can also verify.
		if (publicValue == null && privateValue != null)
			publicValue = g.modPow(privateValue, p);
	}

	public byte[] signWithAlgorithm(byte[] digest, String digestName)
		throws CryptoException
	{
		if (privateValue == null)
			throw new CryptoException("A DSA private key is required for signing.");
		DSASigner signer = new DSASigner();
		// A new SecureRandom supplies the secret for each signature, so signing the same digest
		// twice gives different bytes.
		signer.init(true, new ParametersWithRandom(new DSAPrivateKeyParameters(privateValue, params), new SecureRandom()));
		BigInteger[] rs = signer.generateSignature(digest);
		// Each half is padded on the left to the byte length of q: a 160-bit q gives 20 + 20 = 40
		// bytes.
		return PlainDSAEncoding.INSTANCE.encode(params.getQ(), rs[0], rs[1]);
	}

	public boolean verifyWithAlgorithm(byte[] digest, String digestName, byte[] sig)
		throws CryptoException
	{
		if (publicValue == null)
			throw new CryptoException("A DSA public key is required for verification.");
		BigInteger[] rs;
		try
		{
			rs = PlainDSAEncoding.INSTANCE.decode(params.getQ(), sig);
		}
		catch (RuntimeException ex)
		{
			// A wrongly sized encoding throws inside decode, and that is reported as a failed
			// check.
			return false;
		}
		DSASigner verifier = new DSASigner();
		verifier.init(false, new DSAPublicKeyParameters(publicValue, params));
		return verifier.verifySignature(digest, rs[0], rs[1]);
	}

	private static BigInteger toNumber(byte[] value)
	{
		return (value == null || value.length == 0) ? null : new BigInteger(1, value);
	}
}
