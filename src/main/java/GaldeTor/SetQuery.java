package GaldeTor;

/**
 * A query that is an INSERT (DONE command 0xC3); the driver's SQL has none yet.
 */
public interface SetQuery {
}
