package GaldeTor;

/**
 * The iCalendar lines of one component (an alarm), built with PropertyWriter's add helpers.
 */
public class StringVector extends TextBuffer {
  public String asString() {
    return getText();
  }
}
