/*
 * ASN.1 SET decoder whose elements are each decoded by a ChainedDecoder.
 */
package GaldeTor;

/**
 * RelativeDistinguishedName: SET OF AttributeTypeAndValue (ChainedDecoder).
 */
class RelativeDistinguishedName extends AsnComponent {
  @Override
  protected BaseDecoder createElement() {
    return new ChainedDecoder();
  }
}
