/*
 * One-method sink that callers use to emit a leveled log message.
 */
package GaldeTor;

/**
 * Writes a message of a level ("info", "error", "warning") for the named source.
 */
interface LogWriter {
    void write(String source, String level, String message);
}
