/*
 * Supplies a new parser bound to the RowStore it fills.
 */
package GaldeTor;

/**
 * Makes the parser that extracts a reply's rows into a RowStore.
 */
public interface ParserFactory {
	DataParser createParser(RowStore store);
}
