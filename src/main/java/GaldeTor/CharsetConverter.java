/*
 * Re-encodes response bytes: convert decodes them in sourceCharset, encodes the text in the target
 * charset and decodes that again, so characters the target lacks come back as its replacement.
 */
package GaldeTor;

import java.nio.charset.Charset;

/**
 * Turns the bytes of a response into text: they are read in the response's charset and kept to
 * what the target charset can hold.
 */
public class CharsetConverter {
  private String charset = "UTF-8";
  /**
   * Charset.forName rejects an empty name, so convert needs setSourceCharset called first.
   */
  private String sourceCharset = "";

  /** The target charset. */
  public void setCharset(String charset) {
    this.charset = charset;
  }

  /** The charset of the last response, "" if it named none. */
  public String getSourceCharset() {
    return sourceCharset;
  }

  void setSourceCharset(String sourceCharset) {
    this.sourceCharset = sourceCharset;
  }

  public String convert(byte[] data) {
    Charset target = Charset.forName(charset);
    // With target US-ASCII, é comes back as ?.
    return new String(new String(data, Charset.forName(sourceCharset)).getBytes(target), target);
  }
}
