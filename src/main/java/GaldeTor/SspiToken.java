/*
 * Holds the server's SSPI bytes as given; the array is not copied.
 */
package GaldeTor;

/**
 * SSPI: an authentication message of the server.
 */
public class SspiToken implements Token {
    public final byte[] data;

    public SspiToken(byte[] data) {
        this.data = data;
    }
}
