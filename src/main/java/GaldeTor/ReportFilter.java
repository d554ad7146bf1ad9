/*
 * Collects the conditions of a calendar REPORT as strings, each starting empty so unset ones can
 * be left out, plus the component type and whether calendar data is returned. The custom filter
 * text is kept as set. It is split into the parallel filterNames and filterValues vectors only
 * when parseCustomFilter is called, so call that after setCustomFilter and before reading the
 * vectors.
 */
package GaldeTor;

import java.util.Vector;

/**
 * The conditions of a calendar-query or free-busy-query REPORT. Dates are UTC iCalendar times
 * (20260101T000000Z); an empty one is left out.
 */
public class ReportFilter {
  private String startDate = "";
  private String endDate = "";
  private String recurrenceStart = "";
  private String recurrenceEnd = "";
  private String alarmStart = "";
  private String alarmEnd = "";
  private String uid = "";
  private String customFilter = "";
  private String extraXml = "";
  private int eventType = 0;
  /**
   * Calendar data is requested unless this is turned off.
   */
  private boolean returnCalendarData = true;

  /** Property names of the custom filter, filled by parseCustomFilter. */
  public Vector filterNames = new Vector();
  /** The text each property must contain ("" only requires the property). */
  public Vector filterValues = new Vector();

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String s) {
    startDate = s;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String s) {
    endDate = s;
  }

  /** Start of the recurrence instances returned (expanded with ExpandRecurringEvents). */
  public String getRecurrenceStart() {
    return recurrenceStart;
  }

  public void setRecurrenceStart(String s) {
    recurrenceStart = s;
  }

  public String getRecurrenceEnd() {
    return recurrenceEnd;
  }

  public void setRecurrenceEnd(String s) {
    recurrenceEnd = s;
  }

  public String getAlarmStart() {
    return alarmStart;
  }

  public void setAlarmStart(String s) {
    alarmStart = s;
  }

  public String getAlarmEnd() {
    return alarmEnd;
  }

  public void setAlarmEnd(String s) {
    alarmEnd = s;
  }

  public String getUID() {
    return uid;
  }

  public void setUID(String s) {
    uid = s;
  }

  /** Property conditions separated by commas: NAME (present) or NAME=text (contains text). */
  public String getCustomFilter() {
    return customFilter;
  }

  public void setCustomFilter(String s) {
    customFilter = s;
  }

  /** XML added to the query after its filter. */
  public String getExtraXml() {
    return extraXml;
  }

  public void setExtraXml(String s) {
    extraXml = s;
  }

  /** 0 VEVENT, 1 VTODO, 2 VJOURNAL, 3 VFREEBUSY, 4 any component. */
  public int getEventType() {
    return eventType;
  }

  public void setEventType(int type) {
    // Values outside 0 to 4 throw CalendarException code 222 and leave the current type unchanged.
    if (type < 0 || type > 4) {
      throw new CalendarException(222, "Invalid value for EventType.");
    }
    eventType = type;
  }

  public boolean isReturnCalendarData() {
    return returnCalendarData;
  }

  public void setReturnCalendarData(boolean b) {
    returnCalendarData = b;
  }

  /** Splits the custom filter into filterNames and filterValues. */
  public void parseCustomFilter() {
    // New vectors on each call, so a second call replaces the earlier results instead of adding to
    // them.
    filterNames = new Vector();
    filterValues = new Vector();
    for (String part : customFilter.split(",")) {
      // The = position is found in the untrimmed part, and only the first = splits it, so NOTE=a=b
      // gives the value a=b.
      int eq = part.indexOf('=');
      // Blank parts, from a trailing or doubled comma, are skipped; "SUMMARY=lunch, LOCATION"
      // gives the names SUMMARY and LOCATION, with the values lunch and the empty string.
      if (part.trim().length() > 0) {
        filterNames.addElement((eq < 0 ? part : part.substring(0, eq)).trim());
        filterValues.addElement(eq < 0 ? "" : part.substring(eq + 1).trim());
      }
    }
  }
}
