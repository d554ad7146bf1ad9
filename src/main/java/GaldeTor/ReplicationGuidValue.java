/*
 * Decoder for the replication GUID value of an otherName.
 */
package GaldeTor;

/**
 * The OCTET STRING directory replication GUID of a subject-alternative-name otherName.
 */
class ReplicationGuidValue extends BaseDecoder {
  ReplicationGuidValue() {
    super(4);
  }
}
