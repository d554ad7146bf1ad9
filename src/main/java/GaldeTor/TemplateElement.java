/*
 * A node in the tree of a parsed template. Its children are kept in document order, and generator
 * is the object that runs it. The attribute list and line can be changed from outside, while name
 * is fixed at creation.
 */
package GaldeTor;

import java.util.Vector;

/**
 * One element of a parsed template: its name, attributes, line, child elements and the generator
 * that does its work.
 */
public class TemplateElement {
  /**
   * Public and mutable, so code that builds the template fills it directly.
   */
  public Vector<TemplateAttribute> attributes = new Vector<TemplateAttribute>();
  public int line;
  public Generator generator;
  private final String name;
  private final Vector<TemplateElement> children = new Vector<TemplateElement>();

  public TemplateElement(String name, int line) {
    this.name = name;
    this.line = line;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the live Vector, so a caller that adds to it changes the tree.
   */
  public Vector<TemplateElement> getChildren() {
    return children;
  }
}
