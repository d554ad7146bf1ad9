/*
 * Read access to DSA components; an empty y marks a key with no private part.
 */
package GaldeTor;

/**
 * The components of a DSA key as unsigned big-endian bytes, as DsaKey holds them: x is the public
 * value (g^k mod p) and y the private one; y is empty for a public key.
 */
public interface DsaPublicKey
{
	byte[] getP();

	byte[] getQ();

	byte[] getG();

	byte[] getX();

	byte[] getY();
}
