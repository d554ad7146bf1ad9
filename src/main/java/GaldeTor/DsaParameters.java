/*
 * Holder for the five DSA component byte arrays, which can be changed.
 */
package GaldeTor;

/**
 * DSA key components as unsigned big-endian bytes, named as DsaKey names them: x is the public
 * value and y the private one.
 */
public class DsaParameters
{
	public byte[] p, q, g, x, y;
}
