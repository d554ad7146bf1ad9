/*
 * Holds a request's header block and its SQL text bytes.
 */
package GaldeTor;

/**
 * A SQL batch request: its ALL_HEADERS block and the UTF-16LE SQL text.
 */
public class ByteStringValue {
    public FeatureExtData header;

    public byte[] data;
}
