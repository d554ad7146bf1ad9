/*
 * Turns UTF-8 bytes back into text.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;

/**
 * Static text helpers of the template engine.
 */
public class TextUtil {

  /** The UTF-8 text of the bytes. */
  public static String getString(byte[] bytes) {
    // Malformed byte sequences are replaced rather than reported, as the String constructor does.
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
