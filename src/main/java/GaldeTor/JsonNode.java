/*
 * A JSON tree node built on BaseNode that can deep-copy a subtree and write it as JSON text.
 * Serialization recurses through the children, appending to one shared StringBuilder, and whether
 * that builder is still empty decides if a node is the first output and so gets no line break or
 * key. Arrays pass an item flag down so their elements are written without names, and
 * pretty-printing adds CRLF breaks and two spaces of indent per level.
 */
package GaldeTor;

import java.util.Vector;

public class JsonNode extends BaseNode<JsonNode> {

  public JsonNode() throws DecodeException {
    this(TYPE_VALUE, null, null, JsonNode.DEFAULT_ATTRIBUTES);
  }

  public JsonNode(int nodeType) throws DecodeException {
    this(nodeType, null, null, JsonNode.DEFAULT_ATTRIBUTES);
  }

  public JsonNode(int nodeType, String name) throws DecodeException {
    this(nodeType, name, null, JsonNode.DEFAULT_ATTRIBUTES);
  }

  public JsonNode(int nodeType, String name, String value) throws DecodeException {
    this(nodeType, name, value, JsonNode.DEFAULT_ATTRIBUTES);
  }

  public JsonNode(int nodeType, String name, String value, int attrs) throws DecodeException {
    this(nodeType, name, value, attrs, null);
  }

  public JsonNode(int nodeType, String name, String value, int attrs, Vector<JsonNode> nodes) throws DecodeException {
    super(nodeType, name, value, attrs, nodes);
  }

  @Override
  public JsonNode copy(JsonNode n) throws DecodeException {
    // Copies the node passed in, not this one, recursing so every child in the subtree becomes a
    // new JsonNode with the same type, name, value and attributes.
    JsonNode clone = new JsonNode(n.getType(), n.getName(), n.getValue(), n.getAttributes());

    for (int i = 0; i < n.getChildren().size(); i++) {
      clone.addChild(copy(n.getChild(i)));
    }

    return clone;
  }

  /**
   * The top node is never treated as an array item, so a named node still gets its key if the
   * builder already holds text.
   */
  public void toJson(String indent, StringBuilder builder, boolean prettyPrint) {
    toJson(indent, builder, prettyPrint, false);
  }

  /**
   * An item of an array (item) is written without its name, as the rows of XPathBuilder's row mode.
   */
  private void toJson(String indent, StringBuilder builder, boolean prettyPrint, boolean item) {
    // A node with no children is simple and is written from its own value.
    boolean simple = (getChildren().size() > 0) ? false : true;
    String lineBreak = (prettyPrint) ? "\r\n" : "";

    // Only the first text written into an empty builder has no leading break; every later node
    // starts on a new line when pretty-printing.
    if (builder.length() > 0) {
      builder.append(lineBreak);
    }

    // An unnamed value node, such as an array element, is written as its bare value.
    if (getType() == TYPE_VALUE && StringUtil.isNullOrEmpty(getName())) {
      builder.append(indent).append(getFormattedValue());
    } else {
      // The key is only written for nested nodes; the root node starts without one.
      if (builder.length() > 0) {
        // Because && binds tighter than ||, the key is written for a non-item that is either
        // neither object nor array or a named container; an unnamed object or array, or any array
        // item, gets only the indent.
        if (!item && (getType() != TYPE_OBJECT && getType() != TYPE_ARRAY || getName().length() != 0)) {
          builder.append(indent).append("\"");

          // "~empty~" marks a key that is written as an empty string.
          if (!getName().equals("~empty~")) {
            builder.append(getName());
          }

          builder.append("\":");

          if (prettyPrint) {
            builder.append(" ");
          }
        } else {
          builder.append(indent);
        }
      }

      if (getType() == TYPE_ARRAY) {
        builder.append("[");
      } else if (getType() == TYPE_OBJECT || !simple) {
        builder.append("{");
      }

      if (simple) {
        // A childless node writes its formatted value if it is a value node or carries a value, so
        // an array or object can hold prewritten content.
        if (getType() == TYPE_VALUE || getValue() != null) {
          builder.append(getFormattedValue());
        }

        // The closing bracket is added only when that value is empty; an object's brace is skipped
        // when its value already ends in '}'.
        if (getType() == TYPE_ARRAY && StringUtil.isNullOrEmpty(getValue())) {
          builder.append("]");
        } else if (getType() == TYPE_OBJECT && (StringUtil.isNullOrEmpty(getValue()) || getValue().lastIndexOf('}') != getValue().length() - 1)) {
          builder.append("}");
        }
      } else {
        // The comma follows the previous child before that child's own line break, so pretty mode
        // gives 1, then a new line, then two spaces and 2.
        for (int i = 0; i < getChildren().size(); i++) {
          if (i > 0) {
            builder.append(",");
          }

          if (!prettyPrint) {
            // Children of an array are passed item=true, so their names are dropped.
            getChild(i).toJson("", builder, prettyPrint, getType() == TYPE_ARRAY);
          } else {
            getChild(i).toJson(indent + "  ", builder, prettyPrint, getType() == TYPE_ARRAY);
          }
        }

        // The closer goes on its own line at this node's indent, matching the level of the opener.
        if (getType() == TYPE_ARRAY) {
          builder.append(lineBreak).append(indent).append("]");
        } else if (getType() == TYPE_OBJECT || !simple) {
          builder.append(lineBreak).append(indent).append("}");
        }
      }
    }
  }
}
