/*
 * Validates decimal number text against a regex before parsing it to a double. It also raises the
 * standard "not a valid number" error for a function.
 */
package GaldeTor;

import java.util.regex.Pattern;

/**
 * Parses the numbers of the SQL math functions: decimal text with an optional sign and exponent.
 */
public class NumberParser {
  /**
   * For example, "12", "-3.", ".5" and "1e10" match, while "e5", "1.2.3" and "" do not.
   */
  private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

  /** Parses the text into out[0]; false, and out unchanged, when it is not a number. */
  public static boolean tryParse(String text, double[] out) {
    // The text is trimmed before matching. "NaN" and "Infinity" are rejected even though
    // Double.parseDouble would accept them.
    if (text == null || !NUMBER.matcher(text.trim()).matches()) {
      return false;
    }
    out[0] = Double.parseDouble(text.trim());
    return true;
  }

  /** Throws the error of a function given a value that is not a number. */
  public static void reportInvalidNumber(String function, String value) throws OpException {
    // This method never returns normally; the value fills slot {0} of the message.
    throw ErrorFactory.create(function, "The value [{0}] is not a valid number.", value);
  }
}
