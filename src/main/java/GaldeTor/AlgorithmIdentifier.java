/*
 * Decodes the two-field SEQUENCE (tag 0x30) in order; parameters is untagged and optional, so an
 * element without parameters still decodes.
 */
package GaldeTor;

/**
 * AlgorithmIdentifier: SEQUENCE { algorithm OID, parameters ANY OPTIONAL (NULL by default) }.
 */
class AlgorithmIdentifier extends BaseDecoder {
  ObjectIdentifierField algorithm = new ObjectIdentifierField();
  BaseDecoder parameters = new BaseDecoder(5);

  AlgorithmIdentifier() {
    super(0x30);
    parameters.setTagged(false);
    parameters.setOptional(true);
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {algorithm, parameters};
  }
}
