/*
 * Reports a TDS message that could not be read or written, carrying a numeric code through
 * CalendarException.
 */
package GaldeTor;

/**
 * A TDS message that cannot be read or written, with a code naming the step that failed.
 */
public class TdsParseException extends CalendarException {

    public TdsParseException(int code, String message) {
        super(code, message);
    }
}
