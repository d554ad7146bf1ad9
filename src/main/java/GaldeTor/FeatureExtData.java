/*
 * Mutable fields left at zero or null until a reader fills them; data has no fixed length.
 */
package GaldeTor;

/**
 * The ALL_HEADERS block of a request: its total length and its first header (type 2 is the
 * transaction descriptor with the outstanding request count).
 */
public class FeatureExtData {
    public long totalLength;

    public long headerLength;

    public int type;

    public long transactionDescriptor;

    public int outstandingRequestCount;

    public byte[] data;
}
