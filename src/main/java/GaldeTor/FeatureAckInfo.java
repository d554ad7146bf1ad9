/*
 * Three public final fields set once by the constructor; the port and server are stored unchecked.
 */
package GaldeTor;

/**
 * The value of a routing ENVCHANGE: where the client is sent.
 */
public class FeatureAckInfo {
    public final byte protocol;

    public final int port;

    public final String server;

    public FeatureAckInfo(byte protocol, int port, String server) {
        this.protocol = protocol;
        this.port = port;
        this.server = server;
    }
}
