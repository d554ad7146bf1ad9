/*
 * Covers three JSON writers and one row source. XPathBuilder takes slash paths with values and
 * builds a tree whose root element is not written. JsonNode trees write themselves either compact
 * or indented. JsonFormatter writes DocumentNode trees that DocumentParser built from BSON bytes
 * encoded by the bson library, so its output can be compared with the library's own JSON modes.
 * The last test reads ResultSetWrapper rows through its iterator.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.bson.*;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/** XPath paths and node trees to JSON, BSON to JSON and back, and a row source read by its iterator. */
class JsonAndBsonTest {

  @Test
  void xpathPathsToJson() {
    // The two vectors pair up by position. "/t/cols/col/n" and "/t/cols/col[1]/n" give two sibling
    // "col" keys in one object, the quote in a"b is escaped, and "5" comes out unquoted as a
    // number.
    XPathBuilder xb = new XPathBuilder(new Vector<Object>(List.of("/t/name", "/t/cols/col/n", "/t/cols/col[1]/n", "/t/x")),
        new Vector<Object>(List.of("a\"b", "id", "v", "5")));
    xb.setIndent(false);
    assertEquals("{\"name\":\"a\\\"b\",\"cols\":{\"col\":{\"n\":\"id\"},\"col\":{\"n\":\"v\"}},\"x\":5}", xb.toString());
    // Array values, indexed from 0.
    XPathBuilder tags = new XPathBuilder();
    tags.setIndent(false);
    tags.addPath("/r/tags", "a", JsonTreeNode.TYPE_ARRAY);
    // Both values are typed as array items: "/r/tags" fills index 0 and "[1]" fills index 1, which
    // gives ["a","b"].
    tags.addPath("/r/tags[1]", "b", JsonTreeNode.TYPE_ARRAY);
    assertEquals("{\"tags\":[\"a\",\"b\"]}", tags.toString());
    // Row mode: the rows are the items of an array.
    XPathBuilder rows = new XPathBuilder();
    // The repeated Row element's own name is not written either; only its items appear.
    rows.setRowMode(true);
    rows.setIndent(false);
    rows.addPath("/r/Row/n", "a");
    rows.addPath("/r/Row[1]/n", "b");
    assertEquals("[{\"n\":\"a\"},{\"n\":\"b\"}]", rows.toString());
  }

  @Test
  void failedPathLeavesNoStaleNode() {
    // The second path fails inside "a"; the third must start again at the roots, not under "a".
    XPathBuilder xb = new XPathBuilder(new Vector<Object>(List.of("/a/b", "/a/c[x]/d", "/a/e")), new Vector<Object>(List.of("1", "2", "3")));
    xb.setIndent(false);
    assertEquals("{\"b\":1,\"e\":3}", xb.toString());
    // Adding b[2] when there is no b[1] is refused rather than filling the gap.
    ProcessingException ex = assertThrows(ProcessingException.class, () -> xb.addPath("/a/b[2]/d", "4"));
    assertTrue(ex.getDescription().contains("skipped a repeated element"), ex.getDescription());
  }

  @Test
  void jsonNodeTreeToText() {
    JsonNode root = new JsonNode(JsonNode.TYPE_OBJECT);
    JsonNode list = new JsonNode(JsonNode.TYPE_ARRAY, "list");
    // The newline is escaped in the output, and "-1.5e3" is written bare as a number.
    list.addChild(new JsonNode(JsonNode.TYPE_VALUE, null, "x\ny"));
    list.addChild(new JsonNode(JsonNode.TYPE_VALUE, null, "-1.5e3"));
    root.addChild(list);
    // A value node with children is written as an object, opened as well as closed.
    JsonNode v = new JsonNode(JsonNode.TYPE_VALUE, "v");
    // The name "~empty~" is written as an empty key, and "true" is written bare as a boolean.
    v.addChild(new JsonNode(JsonNode.TYPE_VALUE, "~empty~", "true"));
    root.addChild(v);
    StringBuilder compact = new StringBuilder();
    // The copy writes the same text the original would. The compact form has no spaces, while the
    // indented form below uses CRLF line ends, two spaces per level and ": " after each key.
    root.copy(root).toJson("", compact, false);
    assertEquals("{\"list\":[\"x\\ny\",-1.5e3],\"v\":{\"\":true}}", compact.toString());
    StringBuilder pretty = new StringBuilder();
    root.toJson("", pretty, true);
    assertEquals("{\r\n  \"list\": [\r\n    \"x\\ny\",\r\n    -1.5e3\r\n  ],\r\n  \"v\": {\r\n    \"\": true\r\n  }\r\n}", pretty.toString());
    // 7 is not a node type the constructor accepts.
    assertThrows(DecodeException.class, () -> new JsonNode(7));
  }

  static String format(DocumentNode node, boolean strict) {
    JsonFormatter f = new JsonFormatter(strict);
    f.write(node);
    return (String) f.getOutput();
  }

  /** The document as BSON, read back by the driver's parser. */
  static DocumentNode parse(BsonDocument doc) throws Exception {
    BasicOutputBuffer out = new BasicOutputBuffer();
    new BsonDocumentCodec().encode(new BsonBinaryWriter(out), doc, EncoderContext.builder().build());
    byte[] b = out.toByteArray();
    DocumentParser parser = new DocumentParser(null);
    parser.feed(b, 0, b.length);
    return parser.getDocuments().get(0);
  }

  static String json(BsonDocument doc, JsonMode mode) {
    return doc.toJson(JsonWriterSettings.builder().outputMode(mode).build());
  }

  @Test
  void bsonTreeToShellAndExtendedJson() throws Exception {
    BsonDocument doc = new BsonDocument("_id", new BsonObjectId(new ObjectId("5f1d7a3b2c4e5f6a7b8c9d0e")))
        .append("s", new BsonString("a\"b\t")).append("i", new BsonInt32(7)).append("l", new BsonInt64(5000000000L))
        .append("x", new BsonDouble(1.5)).append("b", BsonBoolean.TRUE).append("t", new BsonTimestamp(3, 4))
        .append("sub", new BsonDocument("k", new BsonArray(List.of(new BsonInt32(1), new BsonString("z")))))
        .append("bin", new BsonBinary(new byte[] {1, (byte) 0xff}));
    // A negative date is included because strict output writes it differently from a positive one.
    BsonDocument dates = new BsonDocument("d", new BsonDateTime(1577836800123L)).append("neg", new BsonDateTime(-123));
    // The shell's BinData has no "new"; the rest is as the bson library writes it.
    assertEquals(json(doc, JsonMode.SHELL).replace("new BinData", "BinData"), format(parse(doc), false));
    assertEquals(json(dates, JsonMode.SHELL), format(parse(dates), false));
    // Strict: $oid, $numberLong, $timestamp and $binary with a two-digit subtype as the bson library's
    // STRICT mode; dates as its RELAXED mode, a negative one as $numberLong.
    assertEquals(json(doc, JsonMode.STRICT), format(parse(doc), true).replace("{ ", "{").replace(" }", "}"));
    assertEquals(json(dates, JsonMode.RELAXED), format(parse(dates), true).replace("{ ", "{").replace(" }", "}"));
    // A timestamp that is not a number is written as 0, not a ClassCastException.
    DocumentNode root = new DocumentNode(3, null, null);
    // This type 17 child carries no value at all.
    root.children.add(new DocumentNode(17, "t", root));
    assertEquals("{\"t\": Timestamp(0, 0)}", format(root, false));
  }

  @Test
  void regexElementKeepsThePatternsOwnMatching() {
    BsonWriter w = new BsonWriter(null);
    w.startDocument();
    // Element type 11 takes its text as a pattern; the driver must read back the same pattern with
    // no options.
    w.startElement("r", 11);
    w.setValue("^a.b$");
    w.endElement();
    w.endDocument();
    assertEquals(new BsonRegularExpression("^a.b$"), new RawBsonDocument(w.toByteArray()).get("r"));
  }

  @Test
  void wrapperIteratorGivesEachRowOnce() throws Exception {
    // execute pushes one row per value through the OpContext, two rows in all.
    ResultSetWrapper rows = new ResultSetWrapper(null, new OpDescriptor() {
      public String describe() {
        return "";
      }

      public void execute(OpContext context) {
        for (String v : List.of("a", "b")) {
          context.setOutput("v", v);
          context.push();
        }
      }
    }, null);
    // Calling hasNext before each next must not consume a row: both rows come back in order, and
    // the iterator then reports none left.
    Iterator<SchemaAttributes> it = rows.iterator();
    assertTrue(it.hasNext());
    assertEquals("a", it.next().getAttribute("v"));
    assertTrue(it.hasNext());
    assertEquals("b", it.next().getAttribute("v"));
    assertFalse(it.hasNext());
  }
}
