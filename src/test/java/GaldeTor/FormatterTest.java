/*
 * Checks three template value formatters on their own, then through TemplateExpression, which
 * applies the formatter named after each pipe to an attribute of the TemplateContext's current
 * item.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** The template value formatters. */
class FormatterTest {

  @Test
  void capitalizeAll() {
    CapitalizeAllFunction f = new CapitalizeAllFunction();
    // A letter after a space, a period or a quote becomes upper case, every other letter keeps its
    // case, and a hyphen starts no new word; null gives "".
    assertEquals("Hello WORLD.Next \"Quoted\" Well-known", f.format("hello wORLD.next \"quoted\" well-known", new String[0]));
    assertEquals("", f.format(null, new String[0]));
  }

  @Test
  void fileName() {
    FileNameFunction f = new FileNameFunction();
    assertEquals("f.txt", f.format("C:\\dir\\f.txt", new String[0]));
    assertEquals("g.tar.gz", f.format("/a/b/g.tar.gz", new String[0]));
    // A path that ends in ".." and a blank string have no file name, and both give "".
    assertEquals("", f.format("/a/..", new String[0]));
    assertEquals("", f.format("  ", new String[0]));
  }

  @Test
  void htmlDecodeTakesOneValue() {
    HtmlDecodeFormatter f = new HtmlDecodeFormatter();
    assertEquals("Fish & Chips \u00e9 \u20ac <b>", f.format(new String[] { "Fish &amp; Chips &eacute; &#x20AC; &lt;b&gt;" }, new String[0]));
    // More than one input value is refused with an OpException coded "htmldecode".
    OpException e = assertThrows(OpException.class, () -> f.format(new String[] { "a", "b" }, new String[0]));
    assertEquals("htmldecode", e.getCode());
  }

  @Test
  void templateExpressionAppliesFormatters() {
    TemplateContext ctx = new TemplateContext(new ByteArrayOutputStream());
    ctx.getCurrentItem().setAttribute("name", "world");
    ctx.getCurrentItem().setAttribute("file", "C:\\img\\logo.png");
    ctx.getCurrentItem().setAttribute("t", "&lt;b&gt;");
    assertEquals("World logo.png <b>", new TemplateExpression("[name | capitalizeall()] [file|filename()] [t | htmldecode()]", null).evaluate(ctx));
    // An unknown formatter name makes evaluation fail.
    assertThrows(OpException.class, () -> new TemplateExpression("[name | nosuch()]", null).evaluate(ctx));
  }
}
