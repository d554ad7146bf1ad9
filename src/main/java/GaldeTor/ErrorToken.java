/*
 * Passes all seven fields to InfoToken unchanged; only the class tells an error from an info
 * message.
 */
package GaldeTor;

/**
 * ERROR: an error of the server; the same fields as INFO.
 */
public class ErrorToken extends InfoToken {

    public ErrorToken(int number, byte state, byte severity, String text, String server, String procedure, int line) {
        super(number, state, severity, text, server, procedure, line);
    }
}
