/*
 * An Exception subclass that carries only a message, together with stateless static helpers for
 * error and value text. The helpers cover naming, message fallback, lenient boolean and number
 * parsing with defaults, splitting, JSON, XML, Base64 and hex encoding, and writing files. The
 * lenient parsers return the caller's default instead of throwing on bad text; toInt(String) is
 * the strict one.
 */
package GaldeTor;

/**
 * Error raised by the transport components (HTTP), and static helpers that format names, messages
 * and values for errors.
 */
public class ExceptionFormatter extends Exception {

  public ExceptionFormatter(String message) {
    super(message);
  }

  /**
   * The public name of a function or formatter: its class name without the "Function" or
   * "Formatter" suffix, in lower case (FileNameFunction is "filename").
   */
  public static String nameOf(Object o) {
    String name = o.getClass().getSimpleName();
    // The suffix is removed only at the end, together with any digits after it: "UpperFunction2"
    // gives "Upper", then "upper".
    name = name.replaceFirst("(Function|Formatter)\\d*$", "");
    return name.toLowerCase();
  }

  /** The message of an exception, or its class name when it has none. */
  public static String messageOf(Throwable ex) {
    String msg = ex.getMessage();
    // The fallback is the fully qualified class name.
    return msg == null ? ex.getClass().getName() : msg;
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty(String s) {
    // Whitespace counts as content here: " " is not empty, unlike with isBlank.
    return isNullOrEmpty(s);
  }

  /** True when the text is null or holds only white space. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** "true", "yes", "on" or "1" (any case) is true; other text false; null or blank the default. */
  public static boolean parseBoolean(String s, boolean defaultValue) {
    if (isBlank(s)) {
      return defaultValue;
    }
    s = s.trim().toLowerCase();
    // Only these four words count: "no" or "2" gives false, not the default.
    return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
  }

  /** A Boolean as is; anything else by its text, as parseBoolean. */
  public static boolean toBoolean(Object o, boolean defaultValue) {
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    // A null reaches parseBoolean as null, which returns the default.
    return parseBoolean(o == null ? null : o.toString(), defaultValue);
  }

  public static String defaultIfNull(String s, String defaultValue) {
    return s == null ? defaultValue : s;
  }

  public static String valueOrDefault(String s, String defaultValue) {
    return defaultIfNull(s, defaultValue);
  }

  /** The text with &lt; &gt; &amp; &quot; &apos; as XML entities. */
  public static String escapeXml(String s) {
    return org.apache.commons.text.StringEscapeUtils.escapeXml10(s);
  }

  /** The text as a JSON string literal, in quotes if asked; null gives null. */
  public static String formatString(String s, boolean quote) {
    if (s == null) {
      // The result is the bare word null, without quotes even when quote is true.
      return "null";
    }
    StringBuilder sb = new StringBuilder(quote ? "\"" : "");
    for (char c : s.toCharArray()) {
      // The two strings are aligned by index: a tab sits at index 6 in the first, so it is written
      // as a backslash and the 't' at index 6 of the second.
      int i = "\"\\\b\f\n\r\t".indexOf(c);
      if (i >= 0) {
        sb.append('\\').append("\"\\bfnrt".charAt(i));
      } else if (c < 0x20) {
        // Other control characters become a Unicode escape with four lowercase hex digits, so 0x1f
        // gives 001f after the backslash and u. Everything from 0x20 up, non-ASCII included, is
        // copied as is.
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return quote ? sb.append('"').toString() : sb.toString();
  }

  /** Base64 text of the bytes. */
  public static String toBase64(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** The parts of the text between the separators, trimmed; null gives none. */
  public static String[] split(String text, String separator) {
    if (text == null) {
      return new String[0];
    }
    // Pattern.quote makes the separator literal, so "." splits on dots. The limit of -1 keeps
    // trailing empty parts, so "a,,b," gives a, empty, b, empty.
    String[] parts = text.split(java.util.regex.Pattern.quote(separator), -1);
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /** The parts of the text between the separators, empty parts kept. */
  public static String[] split(String text, boolean trim, char separator) {
    return split(text, trim, separator, false);
  }

  /** The parts of the text between the separators, trimmed if asked, empty parts dropped if asked. */
  public static String[] split(String text, boolean trim, char separator, boolean dropEmpty) {
    java.util.List<String> list = new java.util.ArrayList<String>();
    for (String part : split(text, String.valueOf(separator))) {
      // Parts are already trimmed, so dropEmpty also drops parts that held only spaces.
      if (!dropEmpty || part.length() > 0) {
        list.add(part);
      }
    }
    return list.toArray(new String[0]);
  }

  /** Equal texts, both null included. */
  public static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Equal texts, ignoring case. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** The number in the text ("1" and "1.0" are 1), or the default when it is not one. */
  public static int toInt(String s, int defaultValue) {
    // The long is cast down, so a value outside the int range keeps only its low 32 bits:
    // "4294967297" gives 1.
    return (int) toLong(s, defaultValue);
  }

  /** The integer in the text; an error when it is not one. */
  public static int toInt(String s) {
    // Throws NumberFormatException for text that is not an integer, "1.0" included.
    return Integer.parseInt(s.trim());
  }

  public static long toLong(String s, long defaultValue) {
    // A null text throws inside both tries and so gives the default. The double path cuts toward
    // zero, so "1.9" gives 1 and "NaN" gives 0.
    try {
      return Long.parseLong(s.trim());
    } catch (Exception ex) {
      try {
        return (long) Double.parseDouble(s.trim());
      } catch (Exception ex2) {
        return defaultValue;
      }
    }
  }

  public static double toDouble(String s, double defaultValue) {
    try {
      // Null or unparseable text gives the default.
      return Double.parseDouble(s.trim());
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  public static byte[] toBytes(String s, String charset) throws java.io.UnsupportedEncodingException {
    // A null text gives an empty array rather than an error.
    return s == null ? new byte[0] : s.getBytes(charset);
  }

  public static String toText(byte[] data, String charset) throws java.io.UnsupportedEncodingException {
    return new String(data, charset);
  }

  /** The bytes as hexadecimal digits, two per byte, as ASCII bytes; upper or lower case. */
  public static byte[] unpack(byte[] data, int offset, int length, boolean upperCase) {
    // Each byte becomes two characters, so the result is 2 * length bytes: the byte 0x0a gives
    // "0a", or "0A" in upper case.
    java.util.HexFormat hex = upperCase ? java.util.HexFormat.of().withUpperCase() : java.util.HexFormat.of();
    return hex.formatHex(data, offset, offset + length).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  /** The exception as text for a log or a warning: its class and message. */
  public static String format(Exception ex) {
    return ex.getClass().getSimpleName() + ": " + messageOf(ex);
  }

  /** Writes (or appends) the text to the file an op was given, in UTF-8; a failure names the file. */
  public static void writeToFile(OpContext context, String text, String file, boolean append) throws OpException {
    // The FileOutputStream appends or truncates as asked, and try-with-resources closes the
    // writer, which flushes the text.
    try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file, append), java.nio.charset.StandardCharsets.UTF_8)) {
      w.write(text);
    } catch (java.io.IOException ex) {
      // Any IOException, including a file that cannot be opened, is rethrown with the file's name.
      throw new OpException("writeToFile", "Unable to write the file " + file + ": " + messageOf(ex));
    }
  }

  /** The text with its HTML character references (named, decimal, hexadecimal) decoded. */
  public static String htmlDecode(String s) {
    return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(s);
  }
}
