/*
 * Checks the set keyword two ways on the same element trees. First, each generator runs against a
 * context whose current item carries the name and raw attributes. Second, nested() emits Java that
 * is compiled with the system compiler, loaded and run. Both paths must leave the same attribute
 * values on the row item.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

/** The rsb:set keyword, run and compiled to Java. */
class TemplateSetTest {

  static TemplateElement set(int line, String... nameValues) {
    TemplateElement el = new TemplateElement("rsb:set", line);
    // Arguments are name/value pairs, so an odd count would read past the end of the array.
    for (int i = 0; i < nameValues.length; i += 2) {
      el.attributes.add(new TemplateAttribute(nameValues[i], nameValues[i + 1]));
    }
    // The generator is created only after all attributes are added. Here an unknown attribute is
    // rejected, with the element's line in the message.
    el.generator = new SetElement(el);
    return el;
  }

  /** A text child: writes its text, or emits Java that does. */
  static TemplateElement text(String s) {
    TemplateElement el = new TemplateElement("text", 0);
    el.generator = new Generator() {
      public void generate(TemplateContext ctx) {
        try {
          // Writes to whatever stream the context currently exposes, so inside an enclosing set
          // the text is captured rather than printed.
          ctx.getTemplateStream().write(s.getBytes());
        } catch (IOException e) {
          throw new OpException("text", e.getMessage());
        }
      }

      public void emitCode(CodeBuffer cb) {
        ((JavaCodeBuffer) cb).appendContext().append(".getTemplateStream().write(\"" + s + "\".getBytes())").endStatement();
      }
    };
    return el;
  }

  /** outer = "<" + output of (inner rsb:set, which writes nothing) + "x[1]>" on item row. */
  static TemplateElement nested() {
    TemplateElement outer = set(3, "attr", "row.outer");
    outer.getChildren().add(text("<"));
    // This set has a value, so it assigns row.inner and adds nothing to outer's capture.
    outer.getChildren().add(set(4, "item", "row", "attr", "inner", "value", "[raw]\n!"));
    // inner2 captures its own child's 'deep', so it also adds nothing to outer, giving '<' +
    // 'x[1]>'.
    TemplateElement inner2 = set(5, "attr", "row.inner2");
    inner2.getChildren().add(text("deep"));
    outer.getChildren().add(inner2);
    outer.getChildren().add(text("x[1]>"));
    return outer;
  }

  static TemplateContext context() {
    TemplateContext ctx = new TemplateContext(new ByteArrayOutputStream());
    // name feeds the [name] reference. The brackets inside raw check that an expanded value is not
    // expanded again.
    ctx.getCurrentItem().setAttribute("name", "World");
    ctx.getCurrentItem().setAttribute("raw", "50% [draft]");
    return ctx;
  }

  @Test
  void setsAttributeNamespaceAndCopy() {
    TemplateContext ctx = context();
    set(1, "item", "row", "attr", "title", "value", "Hello [name]", "ns", "dc=http://purl.org/dc/").generator.generate(ctx);
    set(2, "item", "copy", "copyfrom", "row").generator.generate(ctx);
    // The first set builds row, with title expanded from [name] and a dc namespace. The second
    // copies row into a new item named copy, which must carry both.
    Item copy = ctx.findItem("copy");
    assertEquals("Hello World", copy.getAttributes().getAttribute("title"));
    assertEquals("http://purl.org/dc/", copy.getNamespaces().get("dc"));
  }

  @Test
  void nestedSetCapturesChildOutput() {
    TemplateContext ctx = context();
    nested().generator.generate(ctx);
    Item row = ctx.findItem("row");
    assertEquals("<x[1]>", row.getAttributes().getAttribute("outer"));
    assertEquals("50% [draft]\n!", row.getAttributes().getAttribute("inner"));
    assertEquals("deep", row.getAttributes().getAttribute("inner2"));
    // All child output went into the sets' captures, so the real template stream stays empty.
    assertEquals(0, ((ByteArrayOutputStream) ctx.getTemplateStream()).size());
  }

  @Test
  void compiledCodeDoesTheSame() throws Exception {
    // ctx is the variable name the emitted code uses for the context, matching run's parameter
    // below.
    JavaCodeBuffer cb = new JavaCodeBuffer("ctx");
    nested().generator.emitCode(cb);
    String src = "import GaldeTor.*; import java.io.*;\npublic class Gen {\n"
        + "public static void run(TemplateContext ctx) throws Exception {\n" + cb + "}}\n";
    Path dir = Files.createTempDirectory("gen");
    Files.writeString(dir.resolve("Gen.java"), src);
    // The compiler's classpath is the directory or jar the main classes were loaded from.
    String classes = Paths.get(SetElement.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    // javac returns 0 on success; on failure the generated source becomes the assertion message.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", classes, "-d", dir.toString(), dir.resolve("Gen.java").toString()), src);
    // The test class loader is the parent, so Gen sees the same TemplateContext class and
    // getMethod with TemplateContext.class resolves.
    try (URLClassLoader cl = new URLClassLoader(new java.net.URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
      Method run = cl.loadClass("Gen").getMethod("run", TemplateContext.class);
      TemplateContext ctx = context();
      run.invoke(null, ctx);
      Item row = ctx.findItem("row");
      assertEquals("<x[1]>", row.getAttributes().getAttribute("outer"));
      assertEquals("50% [draft]\n!", row.getAttributes().getAttribute("inner"));
      assertEquals("deep", row.getAttributes().getAttribute("inner2"));
    }

    // A plain CodeBuffer produces different output, but it must still name the keyword.
    CodeBuffer other = new CodeBuffer();
    nested().generator.emitCode(other);
    assertTrue(other.toString().contains("rsb:set"));
  }

  @Test
  void rejectsUnknownAttributeAndMissingSource() {
    OpException e = assertThrows(OpException.class, () -> set(7, "attr", "x", "bogus", "1"));
    assertTrue(e.getMessage().contains("Unknown attribute \"bogus\"") && e.getMessage().contains("line 7"), e.getMessage());
    // A copyfrom naming an item that does not exist, and an ns value without '=', both pass
    // construction and fail only when generated.
    assertThrows(OpException.class, () -> set(8, "item", "a", "copyfrom", "nothere").generator.generate(context()));
    assertThrows(OpException.class, () -> set(9, "item", "a", "ns", "no-equals").generator.generate(context()));
  }
}
