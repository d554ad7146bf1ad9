/*
 * Carries a numeric error code with the message. The message-only constructor uses code 0.
 */
package GaldeTor;

/**
 * An error of the OpenPGP code, with its numeric code. Unchecked: the callers throw it undeclared.
 */
public class PgpException extends RuntimeException {
    private final int code;

    public PgpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public PgpException(String message) {
        this(0, message);
    }

    public int getCode() {
        return this.code;
    }
}
