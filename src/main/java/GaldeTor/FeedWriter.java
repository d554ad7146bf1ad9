/*
 * write drives the whole document: it opens the root, then for each row resets content and moves
 * the attributes that isKnownElement rejects into it. It then writes the item start tag with the
 * row's namespace declarations and lets writeItem fill the item before closing it. Subclasses
 * supply the element names and writeItem, which reads the current row and content, so both are
 * valid only during that call. An empty list gives just the root.
 */
package GaldeTor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Writes rows (items) as a feed document. The subclass writes the elements of each item it knows;
 * the values of the other attributes are its full text, in content.
 */
public abstract class FeedWriter {
  /** The full text of the current row: "name: value" lines of the attributes not known. */
  protected StringBuffer content = new StringBuffer();
  private Item currentRow;

  protected abstract String getItemElement();

  protected abstract String getRootElement();

  /** Writes the child elements of the current row's item element. */
  protected abstract void writeItem(OutputStreamWriter os) throws OpException, IOException;

  /** Whether writeItem writes the attribute itself. */
  protected abstract boolean isKnownElement(String name);

  protected Item getCurrentRow() {
    return currentRow;
  }

  /** Writes the rows as a UTF-8 feed document; an rss root gets version 2.0 and a channel. */
  public void write(OutputStream out, List<Item> rows) throws OpException, IOException {
    OutputStreamWriter os = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    // Only a root named exactly "rss" gets the version attribute and the channel wrapper, which
    // are closed again at the end.
    boolean rss = getRootElement().equals("rss");
    os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + getRootElement() + (rss ? " version=\"2.0\"><channel>" : ">"));
    for (Item row : rows) {
      currentRow = row;
      // A fresh buffer for each row keeps one row's text out of the next.
      content = new StringBuffer();
      SchemaAttributes attrs = row.getAttributes();
      for (Enumeration<String> e = attrs.names(); e.hasMoreElements();) {
        String name = e.nextElement();
        if (!isKnownElement(name)) {
          content.append(name).append(": ").append(attrs.getAttribute(name)).append('\n');
        }
      }
      StringBuffer start = new StringBuffer("<" + getItemElement());
      for (Map.Entry<String, String> ns : row.getNamespaces().entrySet()) {
        // The prefix is written as is; only the namespace URI is escaped.
        start.append(" xmlns:").append(ns.getKey()).append("=\"").append(ExceptionFormatter.escapeXml(ns.getValue())).append('"');
      }
      os.write(start.append('>').toString());
      writeItem(os);
      os.write("</" + getItemElement() + ">");
    }
    os.write(rss ? "</channel></rss>" : "</" + getRootElement() + ">");
    // Flushes the UTF-8 writer but does not close it, so the caller still owns the stream.
    os.flush();
  }

  /** Appends name as an element holding the escaped value. */
  protected void appendElement(StringBuffer buf, String name, String value) {
    buf.append('<').append(name).append('>').append(ExceptionFormatter.escapeXml(value)).append("</").append(name).append('>');
  }
}
