/*
 * Immutable record of one server message. Every field is public and final, set once by the
 * constructor, so a token never changes after it is built.
 */
package GaldeTor;

/**
 * INFO: a message of the server with its number, state, severity and origin.
 */
public class InfoToken implements Token {
    public final int number;

    public final byte state;

    public final byte severity;

    public final String text;

    /**
     * server, procedure and line together give the origin of the message.
     */
    public final String server;

    public final String procedure;

    public final long line;

    public InfoToken(int number, byte state, byte severity, String text, String server, String procedure, long line) {
        this.number = number;
        this.state = state;
        this.severity = severity;
        this.text = text;
        this.server = server;
        this.procedure = procedure;
        this.line = line;
    }
}
