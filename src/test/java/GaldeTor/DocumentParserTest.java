/*
 * Checks DocumentParser by feeding it BSON bytes written by the org.bson library and comparing the
 * DocumentNode tree it builds with the source BsonDocument, by type, name and value. One test cuts
 * a two-document stream at every byte, so the parser must keep partial input between feed calls
 * and still yield both documents. Another test corrupts a type byte and expects a DecodeException
 * naming it. The class timeout runs each test on a separate thread, so a parser stuck waiting for
 * bytes fails instead of hanging.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.*;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** BerStreamDecoder through DocumentParser, checked against org.bson. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DocumentParserTest {

  static byte[] bytes(BsonDocument doc) {
    // RawBsonDocument holds the exact wire form, including the length prefix and trailing zero,
    // and the remaining buffer bytes are copied out.
    ByteBuffer b = new RawBsonDocument(doc, new BsonDocumentCodec()).getByteBuffer().asNIO();
    byte[] out = new byte[b.remaining()];
    b.get(out);
    return out;
  }

  /** The node has the value's BSON type, text and, for documents and arrays, its elements. */
  static void same(BsonValue v, DocumentNode node) {
    assertEquals(v.getBsonType().getValue(), node.type, node.name);
    if (v.isDocument() || v.isArray()) {
      List<Map.Entry<String, BsonValue>> elements = new ArrayList<>();
      if (v.isDocument()) {
        elements.addAll(v.asDocument().entrySet());
      } else {
        for (BsonValue item : v.asArray()) {
          // Array elements are named by their index in decimal, "0", "1" and so on, as BSON keys
          // arrays.
          elements.add(Map.entry("" + elements.size(), item));
        }
      }
      assertEquals(elements.size(), node.children.size(), node.name);
      for (int i = 0; i < elements.size(); i++) {
        assertEquals(elements.get(i).getKey(), node.children.get(i).name);
        same(elements.get(i).getValue(), node.children.get(i));
      }
      return;
    }
    // Types with no text here, such as MinKey, MaxKey, null and DBPointer, expect a null node
    // value.
    String text = v.isString() ? v.asString().getValue() : v.isObjectId() ? v.asObjectId().getValue().toHexString()
        : v.isBoolean() ? "" + v.asBoolean().getValue() : v.isInt32() ? "" + v.asInt32().getValue()
        : v.isInt64() ? "" + v.asInt64().getValue() : v.isDouble() ? "" + v.asDouble().getValue() : null;
    assertEquals(text, node.value, node.name);
  }

  @Test
  void documentsSplitAcrossReadsAtEveryByte() throws Exception {
    BsonDocument one = new BsonDocument("_id", new BsonObjectId(new ObjectId("5f1d7a3b2c4e5f6a7b8c9d0e")))
        .append("lo", new BsonMinKey()).append("ref", new BsonDbPointer("db.coll", new ObjectId("5f1d7a3b2c4e5f6a7b8c9d0f")))
        .append("name", new BsonString("Zoë")).append("n", new BsonInt32(-7))
        .append("big", new BsonInt64(1L << 40)).append("x", new BsonDouble(2.25)).append("ok", BsonBoolean.FALSE)
        .append("none", BsonNull.VALUE).append("sub", new BsonDocument("tags", new BsonArray(List.of(new BsonString("a"),
            new BsonDocument("k", new BsonMinKey())))).append("hi", new BsonMaxKey()));
    BsonDocument two = new BsonDocument("s", new BsonString("second"));
    byte[] a = bytes(one);
    byte[] b = bytes(two);
    byte[] all = new byte[a.length + b.length];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    // k runs from 1 to all.length - 1, so each feed gets at least one byte, and some splits fall
    // inside a length prefix or inside the two-byte UTF-8 "ë".
    for (int k = 1; k < all.length; k++) {
      // A fresh parser for each split, so no state carries over from the last one.
      DocumentParser parser = new DocumentParser(null);
      parser.feed(all, 0, k);
      parser.feed(all, k, all.length - k);
      assertEquals(2, parser.getDocuments().size(), "split at " + k);
      same(one, parser.getDocuments().get(0));
      same(two, parser.getDocuments().get(1));
    }
  }

  @Test
  void unknownTypeByteIsAnError() {
    byte[] doc = bytes(new BsonDocument("a", new BsonInt32(1)).append("b", new BsonInt32(2)));
    // The type byte of "b" (after the 4-byte length and "a"'s 7 bytes) becomes 0x20, no BSON type.
    doc[11] = 0x20;
    DecodeException ex = assertThrows(DecodeException.class, () -> new DocumentParser(null).feed(doc, 0, doc.length));
    // The message must name 32, the decimal value of 0x20.
    assertTrue(ex.getMessage().contains("32"), ex.getMessage());
  }

}
