package GaldeTor;

/**
 * PKCS#8 EncryptedPrivateKeyInfo, the value of a pkcs8ShroudedKeyBag:
 * SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData OCTET STRING }.
 */
class ShroudedKeyBag extends BaseDecoder {
  AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
  BaseDecoder data = new BaseDecoder(4);

  ShroudedKeyBag() {
    super(0x30);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {algorithm, data};
  }
}
