package GaldeTor;

/**
 * The bag type identifier of a PKCS#12 SafeBag; oid is the dotted text.
 */
class ContentInfoParser extends ObjectIdentifierField {
  String oid;

  @Override
  protected byte[] encodeContent() {
    value = oid;
    return super.encodeContent();
  }

  @Override
  protected void decodeValue(byte[] c) {
    super.decodeValue(c);
    oid = value;
  }
}
