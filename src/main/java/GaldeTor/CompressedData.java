/*
 * Describes the RFC 3274 structure to the generic BER decoder, which reads or writes the three
 * fields in the listed order.
 */
package GaldeTor;

/**
 * CMS CompressedData (RFC 3274): SEQUENCE { version 0, compressionAlgorithm, encapContentInfo }.
 */
class CompressedData extends BaseDecoder {
  BaseDecoder version = new BaseDecoder(2);
  AlgorithmIdentifier compressionAlgorithm = new AlgorithmIdentifier();
  ContentInfo encapContentInfo = new ContentInfo();

  CompressedData() {
    super(0x30);
    // A one-byte content left zero by new gives the version 0 that the structure requires.
    version.content = new byte[1];
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {version, compressionAlgorithm, encapContentInfo};
  }
}
