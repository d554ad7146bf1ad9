/*
 * Writes the opening of a streamed content block and records where its pieces go.
 */
package GaldeTor;

/**
 * Content streamed apart from its ContentInfo: a constructed OCTET STRING of indefinite length
 * whose pieces are written between the header and the footer.
 */
class DetachedContent extends BaseDecoder {
  @Override
  void writeParts(BerBuffer out, EncodedParts parts) {
    out.write(new byte[] {0x24, (byte) 0x80});
    // Pieces are placed at this offset, before the two zero end-of-contents bytes.
    parts.contentOffset = out.toByteArray().length;
    out.write(new byte[2]);
  }
}
