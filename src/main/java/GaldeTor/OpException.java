package GaldeTor;

/**
 * An error raised by an operation, with the code (or source) that names it. Unchecked, so that the
 * template, feed and driver layers can throw it through methods that declare other exceptions.
 */
public class OpException extends RuntimeException {
  private final String code;

  public OpException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
