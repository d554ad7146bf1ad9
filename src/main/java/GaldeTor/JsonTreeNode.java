/*
 * Thin subclass of JsonNode that adds name-first constructors and a covariant getChild. Callers
 * get JsonTreeNode children without casting themselves.
 */
package GaldeTor;

import java.util.Vector;

/**
 * JsonNode under the name XPathBuilder uses: (name, value, type) constructors and children read
 * as JsonTreeNode.
 */
public class JsonTreeNode extends JsonNode {
  public static final int TYPE_STRING = TYPE_VALUE;

  public JsonTreeNode(String name, String value) {
    this(name, value, TYPE_STRING);
  }

  public JsonTreeNode(String name, String value, int type) {
    super(type, name, value);
  }

  @SuppressWarnings("unchecked")
  public JsonTreeNode(String name, int type, Vector nodes) {
    // Children go in as the given Vector, with an empty value and the default attributes of
    // JsonNode.
    super(type, name, "", DEFAULT_ATTRIBUTES, nodes);
  }

  @Override
  public JsonTreeNode getChild(int index) {
    // Throws ClassCastException if the child at index is a JsonNode that is not a JsonTreeNode.
    return (JsonTreeNode) super.getChild(index);
  }
}
