/*
 * Describes ContentInfo to the generic BER decoder as its two fields in order. encodeParts writes
 * the structure with indefinite lengths into an EncodedParts, which keeps the split points and the
 * final bytes.
 */
package GaldeTor;

/**
 * CMS ContentInfo (and EncapsulatedContentInfo): SEQUENCE { contentType OID, content [0]
 * EXPLICIT ANY }.
 */
class ContentInfo extends BaseDecoder {
  ObjectIdentifierField contentType = new ObjectIdentifierField();
  /**
   * 0xA0 is the context-specific constructed tag [0].
   */
  TaggedValueField content = new TaggedValueField(0xA0);

  ContentInfo() {
    // 0x30 is the universal SEQUENCE tag.
    super(0x30);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {contentType, content};
  }

  /** The BER encoding with indefinite lengths, split where the DetachedContent goes. */
  EncodedParts encodeParts() {
    EncodedParts parts = new EncodedParts();
    BerBuffer out = new BerBuffer();
    // The split points are recorded while writing, and the bytes are set after, so both come from
    // one pass.
    writeParts(out, parts);
    parts.bytes = out.toByteArray();
    return parts;
  }
}
