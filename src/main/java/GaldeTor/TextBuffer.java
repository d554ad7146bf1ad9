/*
 * A mutable text builder around a StringBuilder; clear empties it for reuse.
 */
package GaldeTor;

/**
 * Text built piece by piece (XML bodies, iCalendar lines).
 */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public void append(String s) {
    text.append(s);
  }

  public void appendChar(char c) {
    text.append(c);
  }

  public void clear() {
    text.setLength(0);
  }

  public String getText() {
    return text.toString();
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
