/*
 * Adds a text-to-bytes helper to TokenOutputStream.
 */
package GaldeTor;

/**
 * Writes bytes into a growing array (a TokenOutputStream: the TDS LOGIN7 builder writes with it too).
 */
public class ByteArrayWriter extends TokenOutputStream {

	/** The bytes of the text in the encoding; an empty array for null. */
	public static byte[] toBytes(String value, TextEncodings encoding) {
		// encoding.charset picks the Charset; null text becomes zero bytes.
		return value == null ? new byte[0] : value.getBytes(encoding.charset);
	}
}
