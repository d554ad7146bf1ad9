package GaldeTor;

/**
 * A component of a SequenceOf that is itself a SET OF elements.
 */
abstract class AsnComponent extends Asn1SetOf {
}
