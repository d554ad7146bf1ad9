package GaldeTor;

/**
 * A pull source of bytes.
 */
interface ByteSource {
    /** Reads at most max bytes into buf; returns the count read, zero or less at the end. */
    int readInto(byte[] buf, int max);
}
