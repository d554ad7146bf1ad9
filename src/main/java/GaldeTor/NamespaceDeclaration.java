/*
 * Splits "prefix=uri" at the first '=' into two trimmed parts.
 */
package GaldeTor;

/**
 * A namespace declaration written prefix=uri.
 */
public class NamespaceDeclaration {
  public String prefix;
  public String uri;

  /**
   * Parses the declaration.
   *
   * @throws OpException when the text is not prefix=uri with both parts given
   */
  public NamespaceDeclaration(String text) {
    int eq = text == null ? -1 : text.indexOf('=');
    // Null text, a leading '=' (for example "=u"), a missing '=', or a trailing '=' (for example
    // "p=") is rejected. "p=u" gives prefix "p" and uri "u".
    if (eq <= 0 || eq == text.length() - 1) {
      throw new OpException("rsb:set", "Invalid namespace: " + text);
    }
    prefix = text.substring(0, eq).trim();
    uri = text.substring(eq + 1).trim();
  }
}
