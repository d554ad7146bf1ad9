package GaldeTor;

/**
 * An ASN.1 element encoded into and decoded from a DerBuffer.
 */
abstract class Asn1Object extends BaseDecoder implements Asn1Encodable {
}
