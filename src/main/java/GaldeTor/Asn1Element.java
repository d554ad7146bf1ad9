package GaldeTor;

/**
 * An ASN.1 element encoded into an Asn1Buffer; complete tells whether decode succeeded.
 */
abstract class Asn1Element extends BaseDecoder {
}
