/*
 * Error raised when reply, feed or document data cannot be read; it carries a code and a message.
 */
package GaldeTor;

/**
 * An error while reading or decoding data (a reply, a feed, a document).
 */
public class DecodeException extends OpException {
  public DecodeException(String code, String message) {
    super(code, message);
  }
}
