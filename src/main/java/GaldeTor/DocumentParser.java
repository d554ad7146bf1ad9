/*
 * Builds DocumentNode trees from decoder events. feed hands bytes to the decoder, which calls
 * onStart, onString and onName, and a current-node pointer follows the nesting. Each top-level
 * start adds a new entry to documents, which keeps growing across all feeds.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the documents of a reply into DocumentNode trees, from BerStreamDecoder's events.
 */
public class DocumentParser implements DataParser, DecoderListener {
	private final BerStreamDecoder decoder = new BerStreamDecoder(this);
	private final List<DocumentNode> documents = new ArrayList<DocumentNode>();
	private DocumentNode current;

	public DocumentParser(Object options) {
	}

	@Override
	public void feed(byte[] data, int offset, int length) throws Exception {
		decoder.parse(data, offset, length);
	}

	public List<DocumentNode> getDocuments() {
		return documents;
	}

	@Override
	public void onStart(String name, int type) {
		DocumentNode node = new DocumentNode(type, name, current);
		if (current == null) {
			documents.add(node);
		} else {
			current.children.add(node);
		}
		// Each onStart must be matched by an onName, which moves current back to the parent; a
		// root's parent is null, so the next start opens a new document.
		current = node;
	}

	@Override
	public void onString(String value) {
		current.value = value;
	}

	@Override
	public void onName(String name) {
		current = current.parent;
	}

	@Override
	public void onError(int code, String message) {
		throw new DecodeException("DocumentParser", message);
	}
}
