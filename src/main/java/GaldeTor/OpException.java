/*
 * Carries a string error code alongside the message. The element-aware constructor appends a line
 * reference only when an element is given.
 */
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

  /** An error in a template element; the message ends with the element's line. */
  public OpException(String code, String message, TemplateElement element) {
    this(code, element == null ? message : message + " (line " + element.line + ")");
  }

  public String getCode() {
    return code;
  }

  /** The message, under the name the SQL and JSON layers read it by. */
  public String getDescription() {
    return getMessage();
  }
}
