package GaldeTor;

/**
 * A query that is a DELETE (DONE command 0xC4); the driver's SQL has none yet.
 */
public interface RawQuery {
}
