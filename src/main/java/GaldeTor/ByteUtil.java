/*
 * Static helpers for copying, encoding and comparing byte arrays.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Static byte array helpers.
 */
public class ByteUtil {

  /** len bytes of b from off, copied. */
  public static byte[] copyRange(byte[] b, int off, int len) {
    // An end past b.length pads the copy with zero bytes; an off below 0 or past b.length throws.
    return Arrays.copyOfRange(b, off, off + len);
  }

  public static byte[] copy(byte[] b) {
    // A null b throws NullPointerException.
    return b.clone();
  }

  /** The bytes of s in the named charset. */
  public static byte[] textToBytes(String s, String charset) {
    // An unknown or illegal charset name throws from Charset.forName.
    return s.getBytes(java.nio.charset.Charset.forName(charset));
  }

  /** The UTF-8 bytes of s. */
  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Whether a and b hold the same bytes. */
  public static boolean bytesEqual(byte[] a, byte[] b) {
    // Two nulls count as equal; null and an empty array do not.
    return Arrays.equals(a, b);
  }
}
