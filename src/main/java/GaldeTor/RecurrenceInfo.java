/*
 * Holds an event's recurrence properties as plain strings, each starting as the empty string
 * rather than null. copyOf makes an independent copy and areEqual compares every field; both
 * accept null.
 */
package GaldeTor;

/**
 * The recurrence properties of an event: RRULE, RDATE, EXDATE (with its parameters), EXRULE and
 * RECURRENCE-ID.
 */
public class RecurrenceInfo implements Cloneable {
  private String rDate = "";
  private String exDate = "";
  private String exDateAttrs = "";
  private String exRule = "";
  private String recurrenceId = "";
  private String rRule = "";

  public String getRDate() {
    return rDate;
  }

  public void setRDate(String s) {
    rDate = s;
  }

  /** Dates separated by commas. */
  public String getExDate() {
    return exDate;
  }

  public void setExDate(String s) {
    exDate = s;
  }

  /** The parameters of each EXDATE line, separated by commas. */
  public String getExDateAttrs() {
    return exDateAttrs;
  }

  public void setExDateAttrs(String s) {
    exDateAttrs = s;
  }

  public String getExRule() {
    return exRule;
  }

  public void setExRule(String s) {
    exRule = s;
  }

  public String getRecurrenceId() {
    return recurrenceId;
  }

  public void setRecurrenceId(String s) {
    recurrenceId = s;
  }

  public String getRRule() {
    return rRule;
  }

  public void setRRule(String s) {
    rRule = s;
  }

  public static RecurrenceInfo copyOf(RecurrenceInfo s) {
    try {
      // Object.clone copies the six String fields, and the setters replace fields rather than
      // changing them, so the copy and the original change independently.
      return s == null ? null : (RecurrenceInfo) s.clone();
    } catch (CloneNotSupportedException e) {
      // This cannot happen, since the class implements Cloneable, so it is reported as an
      // assertion failure.
      throw new AssertionError(e);
    }
  }

  /** null equals null only. */
  public static boolean areEqual(RecurrenceInfo a, RecurrenceInfo b) {
    // All six fields are compared with String.equals, so any difference in case or whitespace
    // makes two values unequal.
    return a == null ? b == null : b != null && a.rDate.equals(b.rDate) && a.exDate.equals(b.exDate)
        && a.exDateAttrs.equals(b.exDateAttrs) && a.exRule.equals(b.exRule)
        && a.recurrenceId.equals(b.recurrenceId) && a.rRule.equals(b.rRule);
  }
}
