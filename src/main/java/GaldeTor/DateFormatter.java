/*
 * Turns a millisecond count into fixed-width UTC text with three fraction digits and a literal Z;
 * the shared formatter is immutable.
 */
package GaldeTor;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Formats BSON dates (milliseconds since 1970) as ISO-8601 text in UTC.
 */
public class DateFormatter {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	public static String format(Long millis) {
		return ISO.format(Instant.ofEpochMilli(millis));
	}
}
