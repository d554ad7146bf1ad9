/*
 * A CalendarException with a numeric code, plus static helpers that turn any exception into text.
 * An exception without a message is described as "RuntimeException: java.lang.RuntimeException",
 * because getText falls back to the full class name.
 */
package GaldeTor;

/**
 * Message texts of exceptions.
 */
public class ExceptionText extends CalendarException {

  /** A codec error with a numeric code. */
  public ExceptionText(int code, String message) {
    super(code, message);
  }

  /** The message of the exception, or its class name when it has none. */
  public static String getText(Exception ex) {
    String msg = ex.getMessage();
    return msg == null ? ex.getClass().getName() : msg;
  }

  /** The message with the exception's simple class name before it, e.g. "OpException: bad type". */
  public static String describe(Exception ex) {
    return ex.getClass().getSimpleName() + ": " + getText(ex);
  }
}
