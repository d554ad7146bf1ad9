/*
 * An immutable pair of URI and prefix; WebDavClient turns an empty prefix into a default xmlns
 * declaration.
 */
package GaldeTor;

/**
 * An XML namespace declared on WebDAV request bodies.
 */
public class XmlNamespace {
  private final String uri;
  private final String prefix;

  /**
   * The URI comes first here, the reverse of the order WebDavClient.addNamespace takes.
   */
  public XmlNamespace(String uri, String prefix) {
    this.uri = uri;
    this.prefix = prefix;
  }

  public String getUri() {
    return uri;
  }

  public String getPrefix() {
    return prefix;
  }
}
