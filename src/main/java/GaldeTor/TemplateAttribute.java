package GaldeTor;

/**
 * One name="value" attribute of a template element.
 */
public class TemplateAttribute {
  private final String name;
  private final String value;

  public TemplateAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
