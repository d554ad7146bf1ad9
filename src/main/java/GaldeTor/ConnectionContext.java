/*
 * A plain holder pairing a connection's log writer with the descriptor whose name identifies it.
 */
package GaldeTor;

/**
 * A connection as LogSink sees it: its log writer and the descriptor that names it.
 */
class ConnectionContext {
    LogWriter logWriter;
    Descriptor descriptor;

    /** Names the connection. */
    static class Descriptor {
        String name;
    }
}
