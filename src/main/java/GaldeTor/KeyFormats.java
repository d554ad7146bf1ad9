/*
 * Two static helpers. One tells whether a text begins with a PEM BEGIN line after trimming. The
 * other strips leading zero bytes from a DigestBuffer in place.
 */
package GaldeTor;

import java.util.Arrays;

/**
 * Helpers for key texts and key components.
 */
public class KeyFormats
{
	public static boolean isPemText(String text)
	{
		return text != null && text.trim().startsWith("-----BEGIN");
	}

	/** Drops the leading zero octets of an unsigned big-endian number (one stays for zero). */
	public static void normalize(DigestBuffer value)
	{
		byte[] b = value.getBytes();
		int i = 0;
		// The loop stops before the last byte: 00 00 05 becomes 05, and 00 00 becomes 00.
		while (i < b.length - 1 && b[i] == 0)
			i++;
		if (i > 0)
			value.setBytes(Arrays.copyOfRange(b, i, b.length));
	}
}
