/*
 * Builds generated Java source with automatic indentation. append writes four spaces per level
 * before the first text of a line, and newLine or endStatement ends the line. indent and unindent
 * change the level for lines not yet started, so they must be called before a line's first append
 * and be kept balanced. The exec-argument helpers write five comma-separated arguments and embed
 * template text as escaped string literals.
 */
package GaldeTor;

/**
 * Java source of a compiled template. The generated statements run in a method where the variable
 * named by appendContext holds the TemplateContext.
 */
public class JavaCodeBuffer extends CodeBuffer {
  private final String contextName;
  /**
   * Nesting depth. It is applied only when a line starts, so changing it in mid-line affects the
   * next line.
   */
  private int level;
  /**
   * Starts true so the very first line is indented too. newLine sets it back to true.
   */
  private boolean lineStart = true;
  /**
   * One counter shared by every base name, so the numbers climb across different bases.
   */
  private int variables;

  public JavaCodeBuffer(String contextName) {
    this.contextName = contextName;
  }

  public JavaCodeBuffer append(String s) {
    if (lineStart) {
      for (int i = 0; i < level; i++) {
        code.append("    ");
      }
      lineStart = false;
    }
    code.append(s);
    return this;
  }

  public JavaCodeBuffer newLine() {
    code.append('\n');
    lineStart = true;
    return this;
  }

  public JavaCodeBuffer endStatement() {
    return append(";").newLine();
  }

  public JavaCodeBuffer indent() {
    level++;
    return this;
  }

  public JavaCodeBuffer unindent() {
    level--;
    return this;
  }

  /** A comment naming the template element and its line. */
  public JavaCodeBuffer appendLocation(TemplateElement element) {
    return append("// " + element.getName() + ", line " + element.line);
  }

  public JavaCodeBuffer appendContext() {
    return append(contextName);
  }

  /** A local variable name that no other call gives out. */
  public String newVariableName(String base) {
    // Pre-increment, so the first call with "v" gives "v1". A later call with "t" then gives "t2".
    return base + (++variables);
  }

  /**
   * The arguments of keywordClass.Exec: item, attr, ns and copyFrom as written, for Exec to
   * evaluate, and the value evaluated in the context at run time; an absent one is null.
   */
  public JavaCodeBuffer appendExecArguments(String keywordClass, TemplateExpression item, TemplateExpression attr,
      String value, TemplateExpression ns, TemplateExpression copyFrom) {
    // Only the value becomes code that runs in the context at run time. The other four are written
    // as literal strings, and null ones are written as null.
    return appendText(item).append(", ").appendText(attr).append(", ")
        .appendExpression(value == null ? null : new TemplateExpression(value, null)).append(", ")
        .appendText(ns).append(", ").appendText(copyFrom);
  }

  /** As appendExecArguments, with the value taken from a variable of the generated code. */
  public JavaCodeBuffer appendExecArgumentsFromVariable(String keywordClass, TemplateExpression item,
      TemplateExpression attr, VariableReference value, TemplateExpression ns, TemplateExpression copyFrom) {
    return appendText(item).append(", ").appendText(attr).append(", ").append(value.name)
        .append(", ").appendText(ns).append(", ").appendText(copyFrom);
  }

  private JavaCodeBuffer appendExpression(TemplateExpression e) {
    if (e == null) {
      return append("null");
    }
    // For the text a"b and the context name ctx, this writes new TemplateExpression("a\"b",
    // null).evaluate(ctx).
    return append("new TemplateExpression(").appendText(e).append(", null).evaluate(" + contextName + ")");
  }

  /**
   * The expression's text as a string literal. A control character goes in as an octal escape:
   * javac turns a unicode escape into its character before it reads the literal.
   */
  private JavaCodeBuffer appendText(TemplateExpression e) {
    if (e == null) {
      return append("null");
    }
    StringBuilder lit = new StringBuilder("\"");
    for (char c : e.getText().toCharArray()) {
      // A quote or backslash gets a preceding backslash. Characters from space upward, including
      // non-ASCII ones, are copied as they are.
      if (c == '"' || c == '\\') {
        lit.append('\\').append(c);
      } else if (c < ' ') {
        // For example, a tab (9) becomes \011 and a newline (10) becomes \012.
        lit.append(String.format("\\%03o", (int) c));
      } else {
        lit.append(c);
      }
    }
    return append(lit + "\"");
  }
}
