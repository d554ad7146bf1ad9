/*
 * Wraps one inner decoder as the single field of an explicitly tagged element: decodeInto installs
 * the inner decoder as value, then runs the base decode at pos and returns its result.
 */
package GaldeTor;

/**
 * An EXPLICIT tag around one element, value (a BaseDecoder).
 */
class TaggedValueField extends BaseDecoder {
  Object value;

  TaggedValueField(int tag) {
    super(tag);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {(BaseDecoder) value};
  }

  /** Decodes the tagged element with inner as its value. */
  int decodeInto(byte[] data, int pos, BaseDecoder inner) {
    value = inner;
    return decode(data, pos);
  }
}
