/*
 * Keeps the VTIMEZONE blocks of a calendar as finished CRLF text, in the order they were added.
 * Blocks come either as raw text through add or from a PropertyList tree through parse, which
 * rebuilds each block recursively. toText joins the blocks for output, and areEqual compares two
 * sets by that joined text.
 */
package GaldeTor;

import java.util.Vector;

/**
 * The VTIMEZONE components of a calendar, each kept as its iCalendar text.
 */
public class TimeZoneSet {
  /**
   * Each entry is a String ending in CRLF; toText relies on this.
   */
  private final Vector zones = new Vector();

  /** Adds one VTIMEZONE block, from BEGIN:VTIMEZONE to END:VTIMEZONE. */
  public void add(String vtimezone) {
    // Lone LF endings become CRLF, and the trim plus one appended CRLF means every block ends with
    // exactly one line break.
    String text = vtimezone.trim().replaceAll("\r?\n", "\r\n");
    zones.addElement(text + "\r\n");
  }

  public boolean hasTimeZones() {
    return zones.size() > 0;
  }

  /** Every VTIMEZONE block, CRLF lines. */
  public String toText() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < zones.size(); i++) {
      sb.append(zones.elementAt(i));
    }
    return sb.toString();
  }

  /** Adds the VTIMEZONE children of /VCALENDAR in a calendar parsed to XML. */
  public void parse(PropertyList pl) {
    if (!pl.hasPath("/VCALENDAR")) {
      return;
    }
    // Child paths are 1-based. After the loop, pl is left pointing at the last child visited, not
    // at /VCALENDAR.
    pl.setPath("/VCALENDAR");
    int count = pl.getChildCount();
    for (int i = 1; i <= count; i++) {
      String path = "/VCALENDAR/[" + i + "]";
      pl.setPath(path);
      if (pl.getElementName().equalsIgnoreCase("VTIMEZONE")) {
        TextBuffer tb = new TextBuffer();
        writeComponent(pl, path, tb);
        zones.addElement(tb.getText());
      }
    }
  }

  /** A component has child elements; a property has its value as text. */
  private static void writeComponent(PropertyList pl, String path, TextBuffer out) {
    pl.setPath(path);
    String name = pl.getElementName();
    int count = pl.getChildCount();
    out.append("BEGIN:" + name + "\r\n");
    for (int i = 1; i <= count; i++) {
      String child = path + "/[" + i + "]";
      pl.setPath(child);
      if (pl.getChildCount() > 0) {
        writeComponent(pl, child, out);
      } else {
        // getParameters is placed right after the name with nothing in between, so it must return
        // its own leading separator.
        out.append(pl.getElementName() + pl.getParameters() + ":" + pl.getText() + "\r\n");
      }
    }
    out.append("END:" + name + "\r\n");
  }

  public static TimeZoneSet copyOf(TimeZoneSet source) {
    if (source == null) {
      return null;
    }
    TimeZoneSet copy = new TimeZoneSet();
    // Only the list is copied; the Strings are shared, which is harmless because Strings cannot
    // change.
    copy.zones.addAll(source.zones);
    return copy;
  }

  /** null equals null only. */
  public static boolean areEqual(TimeZoneSet a, TimeZoneSet b) {
    // Order counts: the same blocks in a different order are not equal.
    return a == null ? b == null : b != null && a.toText().equals(b.toText());
  }
}
