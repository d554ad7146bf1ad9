package GaldeTor;

/**
 * A query that is an UPDATE (DONE command 0xC5); the driver's SQL has none yet.
 */
public interface FunctionQuery {
}
