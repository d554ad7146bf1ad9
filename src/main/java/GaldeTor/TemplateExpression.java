/*
 * Expands bracketed references in a template text using a TemplateContext. evaluate copies the
 * text up to each '[' and resolves the reference against the current item or a named item. It then
 * hands the value to format once for each "| call", and errors carry either the owning element or
 * the context's line.
 */
package GaldeTor;

/**
 * A template text with attribute references in brackets: [attr] is an attribute of the current
 * item, [item.attr] one of the named item. A missing item or attribute gives "". Each
 * "| name(args)" after the name passes the value through that template formatter.
 */
public class TemplateExpression {
  /** The template formatters, found by their public names (ExceptionFormatter.nameOf). */
  private static final Object[] FORMATTERS = {new CapitalizeAllFunction(), new FileNameFunction(), new HtmlDecodeFormatter()};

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
    // Brackets do not nest: a '[' inside a reference becomes part of it. A ']' with no '[' before
    // it is copied as plain text.
    while ((open = text.indexOf('[', pos)) >= 0) {
      int close = text.indexOf(']', open);
      if (close < 0) {
        throw error("Missing ']' in \"" + text + "\".", ctx);
      }
      sb.append(text, pos, open);
      String[] steps = text.substring(open + 1, close).split("\\|");
      String ref = steps[0].trim();
      int dot = ref.indexOf('.');
      // Without a dot the whole text is the attribute name, because substring(dot + 1) with dot =
      // -1 starts at 0. Example: "[user.first]" with no item "user" gives null, and so adds
      // nothing.
      Item item = dot < 0 ? ctx.getCurrentItem() : ctx.findItem(ref.substring(0, dot));
      String value = item == null ? null : item.getAttributes().getAttribute(ref.substring(dot + 1));
      for (int i = 1; i < steps.length; i++) {
        // A missing value enters the first formatter as "", so formatters never see null; a
        // formatter that returns null adds nothing.
        value = format(steps[i].trim(), value == null ? "" : value, ctx);
      }
      if (value != null) {
        sb.append(value);
      }
      pos = close + 1;
    }
    return sb.append(text.substring(pos)).toString();
  }

  /** The value passed through the formatter that the call "name(arg, ...)" names. */
  private String format(String call, String value, TemplateContext ctx) throws OpException {
    // Example: "f(10, x)" gives the name "f" and the args ["10", "x"], with one trailing ")"
    // removed. Args cannot contain commas, and since evaluate splits on "|" first, they cannot
    // contain "|" either.
    int paren = call.indexOf('(');
    String name = paren < 0 ? call : call.substring(0, paren).trim();
    String inner = paren < 0 ? "" : call.substring(paren + 1).replaceFirst("\\)\\s*$", "").trim();
    String[] args = inner.length() == 0 ? new String[0] : inner.split("\\s*,\\s*");
    for (Object f : FORMATTERS) {
      if (ExceptionFormatter.nameOf(f).equals(name)) {
        // The interface decides the call: an AttributeFormatter gets the value, a
        // SingleValueFormatter gets a one-element array, and anything else is cast to
        // FunctionBase.
        if (f instanceof AttributeFormatter) {
          return ((AttributeFormatter) f).format(value, args);
        }
        if (f instanceof SingleValueFormatter) {
          return ((SingleValueFormatter) f).format(new String[] {value}, args);
        }
        return ((FunctionBase) f).format(value, args);
      }
    }
    throw error("Unknown formatter \"" + name + "\" in \"" + text + "\".", ctx);
  }

  private OpException error(String msg, TemplateContext ctx) {
    // Without an owning element, the context's current line goes into the message.
    if (owner == null) {
      return new OpException("expression", msg + " (line " + ctx.getLine() + ")");
    }
    return new OpException("expression", msg, owner);
  }
}
