/*
 * Wraps a LocalDateTime that can be changed in place. parse accepts several text forms, each add
 * method replaces the held value with a shifted copy, and the two output methods render it, with a
 * default form that shows milliseconds only when a fraction is present.
 */
package GaldeTor;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A date and time without zone that the date functions shift in place.
 */
public class DateTimeValue {
  private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private LocalDateTime value;

  public DateTimeValue(LocalDateTime value) {
    this.value = value;
  }

  /**
   * Parses "yyyy-MM-dd", or a date and time with 'T' or a space between them, seconds and fraction
   * optional; a zone offset is dropped (the local time stays).
   */
  public static DateTimeValue parse(String text) throws DateTimeParseException {
    // Replacing spaces with 'T' lets "date time" text parse as an ISO date-time; text that still
    // has no 'T' is read as a date at midnight.
    String s = text.trim().replace(' ', 'T');
    if (s.indexOf('T') < 0) {
      return new DateTimeValue(LocalDate.parse(s).atStartOfDay());
    }
    // Text with an offset such as "+02:00" fails LocalDateTime.parse and is tried again as
    // OffsetDateTime, which keeps the wall-clock time. If that also fails, its exception
    // propagates.
    try {
      return new DateTimeValue(LocalDateTime.parse(s));
    } catch (DateTimeParseException ex) {
      return new DateTimeValue(OffsetDateTime.parse(s).toLocalDateTime());
    }
  }

  public LocalDateTime getValue() {
    return value;
  }

  public void addYears(int n) {
    value = value.plusYears(n);
  }

  public void addMonths(int n) {
    value = value.plusMonths(n);
  }

  public void addDays(int n) {
    value = value.plusDays(n);
  }

  public void addHours(int n) {
    value = value.plusHours(n);
  }

  public void addMinutes(int n) {
    value = value.plusMinutes(n);
  }

  public void addSeconds(long n) {
    value = value.plusSeconds(n);
  }

  public void addMilliseconds(long n) {
    // n is multiplied by one million as a long, so 3 becomes 3000000 nanoseconds.
    value = value.plusNanos(n * 1000000L);
  }

  /** The value with a java.time pattern, e.g. "yyyy/MM/dd". */
  public String format(String pattern) {
    return DateTimeFormatter.ofPattern(pattern).format(value);
  }

  /** "yyyy-MM-dd HH:mm:ss", with ".SSS" when there are milliseconds. */
  @Override
  public String toString() {
    // The fraction is cut, not rounded: 1500000 ns prints as .001, and a value with only 500 ns
    // still takes this branch and prints .000.
    return value.getNano() == 0 ? TEXT.format(value) : format("yyyy-MM-dd HH:mm:ss.SSS");
  }
}
