package GaldeTor;

/**
 * The ALL_HEADERS block of a request: its total length and its first header (type 2 is the
 * transaction descriptor with the outstanding request count).
 */
public class FeatureExtData {
    public long offset;

    public long length;

    public int type;

    public long value;

    public int extra;

    public byte[] data;
}
