package GaldeTor;

/**
 * The [0] EXPLICIT bag value of a PKCS#12 SafeBag. Nothing is decrypted here: the value is
 * decoded as it stands.
 */
class EncryptedDataParser extends TaggedValueField {
  EncryptedDataParser(int tag) {
    super(tag);
  }

  int decrypt(byte[] data, int pos, BaseDecoder inner) {
    return decodeInto(data, pos, inner);
  }
}
