/*
 * Immutable holder of one java.sql.Types code, as returned by getType.
 */
package GaldeTor;

/**
 * The type of an expression, as a java.sql.Types code.
 */
public final class SqlType {
    private final int code;

    public SqlType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
