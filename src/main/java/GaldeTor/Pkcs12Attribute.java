/*
 * A SEQUENCE of an OID and a SET. Each SET member is created untagged, so a value is accepted
 * whatever its tag. fields() gives the order attrId, then attrValues.
 */
package GaldeTor;

/**
 * PKCS12Attribute: SEQUENCE { attrId OID, attrValues SET OF ANY }.
 */
class Pkcs12Attribute extends BaseDecoder {
  ObjectIdentifierField attrId = new ObjectIdentifierField();
  Asn1SetOf attrValues = new Asn1SetOf() {
    @Override
    protected BaseDecoder createElement() {
      BaseDecoder any = new BaseDecoder();
      any.setTagged(false);
      return any;
    }
  };

  Pkcs12Attribute() {
    super(0x30);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {attrId, attrValues};
  }
}
