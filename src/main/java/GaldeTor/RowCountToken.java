/*
 * Token that carries a single int value.
 */
package GaldeTor;

/**
 * RETURNSTATUS: the return status of a procedure.
 */
public class RowCountToken implements Token {
    public final int value;

    public RowCountToken(int value) {
        this.value = value;
    }
}
