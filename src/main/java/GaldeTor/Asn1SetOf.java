/*
 * Decodes a SET OF by creating and decoding one element after another until the content ends.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * SET OF (tag 0x31 unless set otherwise): the elements in list order; createElement makes each
 * one while decoding.
 */
abstract class Asn1SetOf extends BaseDecoder {
  List<BaseDecoder> elements = new ArrayList<>();

  Asn1SetOf() {
    tag = 0x31;
  }

  protected abstract BaseDecoder createElement();

  @Override
  protected BaseDecoder[] fields() {
    return elements.toArray(new BaseDecoder[0]);
  }

  @Override
  protected int parseContent(byte[] data, int pos) {
    // Cleared so that a second decode does not keep earlier elements.
    elements.clear();
    while (pos < contentEnd) {
      BaseDecoder e = createElement();
      pos = e.decode(data, pos);
      // The first failing element stops decoding at its position; it is not added and finishDecode
      // is skipped.
      if (!e.done) {
        return pos;
      }
      elements.add(e);
    }
    return finishDecode(data, pos);
  }
}
