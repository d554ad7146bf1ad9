/*
 * Describes PKCS#12's CertBag to BaseDecoder: a SEQUENCE, tag 0x30, of an OID and a [0] wrapper,
 * tag 0xA0.
 */
package GaldeTor;

/**
 * CertBag, the value of a certBag: SEQUENCE { certId OID, certValue [0] EXPLICIT OCTET STRING }.
 */
class CertificateBag extends BaseDecoder {
  ObjectIdentifierField certId = new ObjectIdentifierField();
  TaggedValueField certValue = new TaggedValueField(0xA0);

  CertificateBag() {
    super(0x30);
    // The [0] wrapper holds an OCTET STRING, tag 4.
    certValue.value = new BaseDecoder(4);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {certId, certValue};
  }
}
