/*
 * An immutable Token. The values are plain Objects, so their runtime types depend on the caller,
 * and length is stored as given without being checked.
 */
package GaldeTor;

/**
 * ENVCHANGE: a setting of the session that changed, with its old and new value.
 */
public class EnvChangeToken implements Token {
    public final int length;

    public final byte type;

    public final Object oldValue;

    public final Object newValue;

    public EnvChangeToken(int length, byte type, Object oldValue, Object newValue) {
        this.length = length;
        this.type = type;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
