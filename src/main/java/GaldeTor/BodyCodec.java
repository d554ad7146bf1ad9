/*
 * A BaseDecoder fixed to tag 4, the DER OCTET STRING type.
 */
package GaldeTor;

/**
 * The macSalt OCTET STRING of PKCS#12 MacData.
 */
class BodyCodec extends BaseDecoder {
  BodyCodec() {
    super(4);
  }
}
