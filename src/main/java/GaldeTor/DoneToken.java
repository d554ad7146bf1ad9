/*
 * Value object for a statement-end token: status bits, current command code and a row count held
 * as a long.
 */
package GaldeTor;

/**
 * DONE: the end of a statement, with its status bits, command and row count.
 */
public class DoneToken implements Token {
    public final int status;

    public final int currentCommand;

    public final long rowCount;

    public DoneToken(int status, int currentCommand, long rowCount) {
        this.status = status;
        this.currentCommand = currentCommand;
        this.rowCount = rowCount;
    }
}
