/*
 * Input for reply parsing that arrives bit by bit: callers push successive byte ranges, each given
 * as array, offset and length.
 */
package GaldeTor;

/**
 * Takes the BSON documents of a reply in pieces of any size.
 */
public interface DataParser {
	void feed(byte[] data, int offset, int length) throws Exception;
}
