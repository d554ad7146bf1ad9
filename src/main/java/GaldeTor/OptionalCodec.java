/*
 * Only sets the tag to 2, INTEGER; all coding comes from BaseDecoder.
 */
package GaldeTor;

/**
 * The iterations INTEGER of PKCS#12 MacData.
 */
class OptionalCodec extends BaseDecoder {
  OptionalCodec() {
    super(2);
  }
}
