package GaldeTor;

/**
 * A template text with attribute references in brackets: [attr] is an attribute of the current
 * item, [item.attr] one of the named item. A missing item or attribute gives "".
 */
public class TemplateExpression {
  private final String text;
  private final TemplateElement owner;

  public TemplateExpression(String text, TemplateElement owner) {
    this.text = text;
    this.owner = owner;
  }

  public String getText() {
    return text;
  }

  /** The text with each reference replaced by its value in the context. */
  public String evaluate(TemplateContext ctx) throws OpException {
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    int open;
    while ((open = text.indexOf('[', pos)) >= 0) {
      int close = text.indexOf(']', open);
      if (close < 0) {
        String msg = "Missing ']' in \"" + text + "\".";
        if (owner == null) {
          throw new OpException("expression", msg + " (line " + ctx.getLine() + ")");
        }
        throw new OpException("expression", msg, owner);
      }
      sb.append(text, pos, open);
      String ref = text.substring(open + 1, close).trim();
      int dot = ref.indexOf('.');
      Item item = dot < 0 ? ctx.getCurrentItem() : ctx.findItem(ref.substring(0, dot));
      String value = item == null ? null : item.getAttributes().getAttribute(ref.substring(dot + 1));
      if (value != null) {
        sb.append(value);
      }
      pos = close + 1;
    }
    return sb.append(text.substring(pos)).toString();
  }
}
