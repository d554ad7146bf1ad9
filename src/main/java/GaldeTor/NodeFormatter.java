/*
 * Two-call contract: write renders a document tree, and getOutput returns what that write
 * produced.
 */
package GaldeTor;

/**
 * Writes a document tree in some format; getOutput gives the result of the last write.
 */
public interface NodeFormatter {
	void write(DocumentNode rootNode);

	Object getOutput();
}
