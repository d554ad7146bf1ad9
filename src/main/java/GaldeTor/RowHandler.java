package GaldeTor;

/**
 * Takes the rows of a ResultReader as they are read. The engine's readers hold their rows in
 * memory and hand none on.
 */
public interface RowHandler {
}
