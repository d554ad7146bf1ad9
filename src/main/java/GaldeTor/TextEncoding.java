/*
 * Turns text into its UTF-8 bytes.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes.
 */
public class TextEncoding {

  /** The UTF-8 bytes of the text. */
  public static byte[] toBytes(String s) {
    // UTF-8 can encode every String, so nothing is lost here.
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
