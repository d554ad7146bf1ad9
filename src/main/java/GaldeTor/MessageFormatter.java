/*
 * Every format and createException call first passes the message through a MessageTranslator (the
 * driver's MessageResources unless one is given) and then fills the numbered slots. The exception
 * builders wrap the filled text in a DecodeException under the given category.
 */
package GaldeTor;

/**
 * Formats messages and builds the exceptions that carry them. A message is translated, then its
 * numbered slots {0}, {1}, ... are filled from the arguments. Messages and ErrorFactory are this class
 * under the names their callers use.
 */
public class MessageFormatter {
  public static final String DEFAULT_CATEGORY = "Default";

  private static String language = "en";

  /**
   * Sets the language of the messages; the texts of this build are English.
   */
  public static void setLanguage(String lang) {
    language = lang;
  }

  /**
   * Translates the message with the driver's messages and fills in the arguments.
   */
  public static String format(String message, Object... args) {
    return format(MessageResources.INSTANCE, message, args);
  }

  public static String format(MessageTranslator translator, String message, Object[] args) {
    // A null translator leaves the message untranslated; only the slots are filled.
    String text = translator == null ? message : translator.translate(DEFAULT_CATEGORY, message);
    return fill(text, args);
  }

  public static String formatWith(String message, Object arg) {
    return format(message, new Object[] { arg });
  }

  public static String localize(String message) {
    return format(message, new Object[0]);
  }

  public static DecodeException createException(String category, String message, Object... args) {
    return createException(MessageResources.INSTANCE, category, message, args);
  }

  public static DecodeException createException(MessageTranslator translator, String category, String message, Object[] args) {
    String text = translator == null ? message : translator.translate(category, message);
    // The category is used both for translating the message and as the exception's category.
    return new DecodeException(category, fill(text, args));
  }

  public static OpException create(String category, String message, Object... args) {
    // The DecodeException is returned under its supertype OpException, for callers that declare
    // that type.
    return createException(category, message, args);
  }

  private static String fill(String text, Object[] args) {
    // With no arguments the text is returned untouched, braces included.
    if (text == null || args == null || args.length == 0) {
      return text;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      // A slot needs at least one character between its braces, so "{}" stays literal. For
      // example, "Value {0} of {x}" with args ["7"] gives "Value 7 of {x}".
      int close = c == '{' ? text.indexOf('}', i) : -1;
      if (close > i + 1) {
        try {
          int n = Integer.parseInt(text.substring(i + 1, close));
          // A number outside the argument range, such as {5} with two arguments or {-1}, is copied
          // as literal text.
          if (n >= 0 && n < args.length) {
            sb.append(args[n]);
            i = close + 1;
            continue;
          }
        } catch (NumberFormatException ex) {
          // not a slot: the brace is plain text
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }
}
