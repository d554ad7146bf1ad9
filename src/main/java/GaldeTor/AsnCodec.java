package GaldeTor;

/**
 * An ASN.1 element encoded into and decoded from an AsnStream.
 */
abstract class AsnCodec extends BaseDecoder {
}
