package GaldeTor;

import java.io.IOException;

/**
 * The client connection a TDS response is written to.
 */
public interface Channel extends OutputSink {

    /** The statement running for the client, which an attention cancels; null when none. */
    void setRunningStatement(Object statement);

    /** True when the response was ended early: the client sent an attention or went away. */
    boolean isDone();

    /** The negotiated TDS version (e.g. TokenCodec.TDS_VERSION_74), which the tokens are shaped by. */
    long getTdsVersion();

    /** The driver connection that the client's statements run on. */
    BaseConnection getConnection();

    /** The negotiated packet size, header included. */
    int getPacketSize();

    /** Sends one packet of the given type holding length bytes of data; last ends the message. */
    void send(short type, byte[] data, int offset, int length, boolean last) throws IOException;
}
