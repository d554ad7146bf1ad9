/*
 * Signals input that could not be processed, passing its own class name as OpException's first
 * argument.
 */
package GaldeTor;

/**
 * An input that could not be processed, such as a path XPathBuilder cannot add.
 */
public class ProcessingException extends OpException {
  public ProcessingException(String message) {
    super("ProcessingException", message);
  }
}
