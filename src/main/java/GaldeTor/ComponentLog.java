/*
 * Receives a component's log output as text lines, byte dumps and labelled values, each with its
 * level and the prefix naming the connection. The implementation decides where it goes.
 */
package GaldeTor;

/**
 * Receives the log lines of a component, each with a level (0 error to 4 verbose, 99 raw data)
 * and the prefix that names the connection.
 */
public interface ComponentLog {

    void log(int level, String prefix, String message);

    /** Logs the first length bytes of data, or all of them when length is -1. */
    void logData(int level, String prefix, byte[] data, int length);

    void logValue(int level, String prefix, String label, String value);
}
