/*
 * A mutable bag of public fields with no behavior; which of them are meaningful depends on
 * requestType.
 */
package GaldeTor;

/**
 * A transaction manager request: its type, and the isolation level, flags, name or descriptor
 * that the type carries.
 */
public class SqlVariant {
    public FeatureExtData header;

    public short requestType;

    public Object value;

    public byte isolationLevel;

    public byte[] data;

    public byte flags;
}
