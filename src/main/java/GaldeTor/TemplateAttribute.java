/*
 * A single name and value of a template element, kept through NameValueLine.
 */
package GaldeTor;

/**
 * One name="value" attribute of a template element.
 */
public class TemplateAttribute extends NameValueLine {
  public TemplateAttribute(String name, String value) {
    super(name, value);
  }
}
