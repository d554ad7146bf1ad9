/*
 * Converts loosely typed SQL function arguments into longs, doubles, text and DateTimeValue
 * objects; the static helpers return the given default for null. The shared INSTANCE converts
 * column text by java.sql.Types code. Number text goes through NumberParser.tryParse, which fills
 * a one-element array and reports success, and a failure becomes an OpException.
 */
package GaldeTor;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converts the argument values of SQL functions: null gives the default, a value of the wanted
 * kind is taken as it is, and text is parsed (an error when it does not parse).
 */
public class ValueConverter {

  public static long asLong(Object value, long defaultValue) throws OpException {
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    // tryParse returns the number through this one-slot array; the cast to long then truncates
    // toward zero, so a parsed 2.9 gives 2 and -2.9 gives -2.
    double[] d = new double[1];
    if (!NumberParser.tryParse(value.toString(), d)) {
      throw ErrorFactory.create("ValueConverter", "The value [{0}] is not a valid number.", value);
    }
    return (long) d[0];
  }

  /** A new DateTimeValue (never the argument itself, since the date functions shift it in place). */
  public static DateTimeValue asDateTime(Object value, DateTimeValue defaultValue) throws OpException {
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof DateTimeValue) {
      return new DateTimeValue(((DateTimeValue) value).getValue());
    }
    // Timestamp is tested before Date because it is a subclass of java.util.Date and would
    // otherwise lose its sub-millisecond nanoseconds through getTime().
    if (value instanceof Timestamp) {
      return new DateTimeValue(((Timestamp) value).toLocalDateTime());
    }
    if (value instanceof Date) {
      // Other Date values are read as an instant in the JVM's default zone.
      return new DateTimeValue(LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) value).getTime()), ZoneId.systemDefault()));
    }
    if (value instanceof LocalDateTime) {
      return new DateTimeValue((LocalDateTime) value);
    }
    // Anything else is parsed from its text; a RuntimeException from the parser becomes an
    // OpException naming the value.
    try {
      return DateTimeValue.parse(value.toString());
    } catch (RuntimeException ex) {
      throw ErrorFactory.create("ValueConverter", "The value is not a valid datetime. Provided [{0}].", value);
    }
  }

  /** The text of a value: dates as DateTimeValue prints them, others by toString(). */
  public static String toText(Object value, String defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Date || value instanceof LocalDateTime) {
      return asDateTime(value, null).toString();
    }
    return value.toString();
  }

  public static double toDouble(String text, double defaultValue) throws OpException {
    // Empty text, as ExceptionFormatter.isEmpty judges it, gives the default instead of a parse
    // error.
    if (ExceptionFormatter.isEmpty(text)) {
      return defaultValue;
    }
    double[] d = new double[1];
    if (!NumberParser.tryParse(text, d)) {
      NumberParser.reportInvalidNumber("ValueConverter", text);
    }
    return d[0];
  }

  public static final ValueConverter INSTANCE = new ValueConverter();

  /** The text as a value of the SQL type (java.sql.Types): a Long for BIGINT, an Integer for INTEGER, a Double for DOUBLE, else the text. */
  public Object convert(String value, int sqlType, int size) {
    // Only these three codes are parsed, after trimming, and unparsable text throws
    // NumberFormatException from valueOf.
    if (sqlType == java.sql.Types.BIGINT) {
      return Long.valueOf(value.trim());
    }
    if (sqlType == java.sql.Types.INTEGER) {
      return Integer.valueOf(value.trim());
    }
    if (sqlType == java.sql.Types.DOUBLE) {
      return Double.valueOf(value.trim());
    }
    return value;
  }
}
