/*
 * Converts between text and bytes under three fixed charsets and the platform default, encodes and
 * decodes Base64 tokens, formats hex, and does small string checks. Every method is a stateless
 * static call.
 */
package GaldeTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Static text and byte helpers of the LDAP client.
 */
public class LdapUtil
{
  /** The bytes of ASCII text (OIDs, tokens). */
  public static byte[] toBytes(String text)
  {
    // ISO-8859-1 turns each char below 256 into one byte of the same value; any other char becomes
    // the replacement byte '?' instead of causing an error.
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  public static String toText(byte[] data)
  {
    // Each byte becomes the char of the same value, so toText(toBytes(s)) returns s whenever s
    // holds only Latin-1 characters.
    return new String(data, StandardCharsets.ISO_8859_1);
  }

  public static String encodeToken(byte[] token)
  {
    return Base64.getEncoder().encodeToString(token);
  }

  public static byte[] decodeToken(byte[] base64)
  {
    return Base64.getDecoder().decode(base64);
  }

  /** value as width bytes of hex digits. */
  public static String toHex(int value, int width, boolean upperCase)
  {
    // HexFormat gives exactly 2 * width digits from the low end of the value, zero-padded. For
    // example, toHex(255, 2, false) gives "00ff". A negative value is sign-extended first, so
    // toHex(-1, 4, true) gives "FFFFFFFF". A width above 8 asks for more than 16 digits, and
    // HexFormat rejects that.
    return (upperCase ? HexFormat.of().withUpperCase() : HexFormat.of()).toHexDigits(value, 2 * width);
  }

  public static boolean isEmpty(String text)
  {
    return (text == null) || (text.length() == 0);
  }

  /** Trimmed, with each run of white space made one space. */
  public static String normalizeSpaces(String text)
  {
    // A null input gives "" rather than null; for example, "  a \t b " becomes "a b".
    return (text == null ? "" : text.trim().replaceAll("\\s+", " "));
  }

  public static String decodeLocal(byte[] data)
  {
    // Unlike the UTF-8 helpers below, this depends on the JVM's default charset, so the same bytes
    // can decode differently on different machines.
    return new String(data, Charset.defaultCharset());
  }

  public static byte[] encodeLocal(String text)
  {
    return text.getBytes(Charset.defaultCharset());
  }

  /** The UTF-8 bytes of text. */
  public static byte[] stringToBytes(String text)
  {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  public static String bytesToString(byte[] data)
  {
    return new String(data, StandardCharsets.UTF_8);
  }

  public static String substring(String text, int start, int end)
  {
    // Negative or out-of-order indices throw StringIndexOutOfBoundsException, just as
    // String.substring does.
    return text.substring(start, end);
  }

  public static String substringFrom(String text, int start)
  {
    return text.substring(start);
  }
}
