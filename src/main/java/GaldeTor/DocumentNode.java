/*
 * Tree node for a parsed document, holding a type, a name, a text value and a parent link, with
 * children kept in the order they arrived.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a parsed document: its BSON type, name, value as text (for scalars) and, for
 * documents and arrays, its children. The document itself has no name.
 */
public class DocumentNode {
	public int type;
	public String name;
	public String value;
	public DocumentNode parent;
	public List<DocumentNode> children = new ArrayList<DocumentNode>();

	public DocumentNode(int type, String name, DocumentNode parent) {
		this.type = type;
		this.name = name;
		this.parent = parent;
	}

	/** The child of that name, or null. */
	public DocumentNode get(String name) {
		for (DocumentNode child : children) {
			// The first child with that name wins; children without a name are never matched.
			if (name.equals(child.name)) {
				return child;
			}
		}
		return null;
	}
}
