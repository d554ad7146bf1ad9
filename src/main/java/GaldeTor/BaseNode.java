package GaldeTor;

import java.util.Vector;

/**
 * A node of a JSON-like tree: its type (a value, an object or an array), name, value text,
 * attributes and child nodes.
 */
public abstract class BaseNode<T extends BaseNode<T>> {
  public static final int TYPE_VALUE = 0;
  public static final int TYPE_OBJECT = 1;
  public static final int TYPE_ARRAY = 2;
  public static final int DEFAULT_ATTRIBUTES = 0;

  private int type;
  private String name;
  private String value;
  private final int attributes;
  private final Vector<T> children;

  public BaseNode(int type, String name, String value, int attrs, Vector<T> nodes) throws DecodeException {
    setType(type);
    this.name = name;
    this.value = value;
    this.attributes = attrs;
    this.children = nodes == null ? new Vector<T>() : nodes;
  }

  public int getType() {
    return type;
  }

  /** TYPE_VALUE, TYPE_OBJECT or TYPE_ARRAY; any other type is an error. */
  public void setType(int type) throws DecodeException {
    if (type < TYPE_VALUE || type > TYPE_ARRAY) {
      throw new DecodeException("BaseNode", "Unknown node type: " + type);
    }
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getAttributes() {
    return attributes;
  }

  public Vector<T> getChildren() {
    return children;
  }

  public T getChild(int index) {
    return children.get(index);
  }

  public void addChild(T child) {
    children.add(child);
  }

  public void clearChildren() {
    children.clear();
  }

  /**
   * The value as JSON: a number, true, false or null as it is, other text as a quoted string. The
   * value of an object or array node is its content, written as it is.
   */
  public String getFormattedValue() {
    if (type != TYPE_VALUE) {
      return value == null ? "" : value;
    }
    if (value == null || value.matches("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
      return String.valueOf(value);
    }
    return ExceptionFormatter.formatString(value, true);
  }

  public abstract T copy(T node) throws DecodeException;
}
