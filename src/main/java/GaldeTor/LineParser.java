/*
 * Turns content-line text into a Vector of NameValueLine entries by handling ContentLineParser's
 * property and parameter callbacks. It also looks up an entry by name, ignoring case.
 */
package GaldeTor;

import java.util.Vector;

/**
 * Splits iCalendar text into NameValueLine entries with ContentLineParser: the name keeps its
 * parameters ("DTSTART;TZID=X"), folded lines are joined.
 */
public class LineParser {
  /** Adds one NameValueLine per content line of the CRLF text to out. */
  public static void parseLines(final Vector out, String text) {
    // The handler remembers the last property's name and value, because parameters reported later
    // must be merged into that same entry.
    new ContentLineParser(new ContentLineHandler() {
      private String name;
      private String value;

      public void onProperty(String n, String v) {
        name = n;
        value = v;
        out.addElement(new NameValueLine(name, value));
      }

      public void onParameter(String n, String v) {
        // Each parameter extends the name and replaces the last entry. For example, "DTSTART"
        // becomes "DTSTART;TZID=X"; a parameter with an empty value adds only ";NAME". A parameter
        // must come after a property, because the last element is what gets replaced.
        name = name + ";" + n + (v.length() > 0 ? "=" + v : "");
        out.setElementAt(new NameValueLine(name, value), out.size() - 1);
      }
    }).parse(text);
  }

  /** The first line of that name (any case), or null. */
  public static NameValueLine findLine(Vector lines, String name) {
    // A null list is treated as empty and gives null.
    for (int i = 0; lines != null && i < lines.size(); i++) {
      NameValueLine line = (NameValueLine) lines.elementAt(i);
      if (line.isNamed(name)) {
        return line;
      }
    }
    return null;
  }
}
