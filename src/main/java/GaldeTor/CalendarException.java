/*
 * Unchecked exception that carries a numeric error code with its message; getCode returns the
 * code.
 */
package GaldeTor;

/**
 * A component error with a numeric code, thrown by the socket components and the codecs.
 */
public class CalendarException extends RuntimeException {
  /**
   * Fixed when the exception is built.
   */
  private final int code;

  public CalendarException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
