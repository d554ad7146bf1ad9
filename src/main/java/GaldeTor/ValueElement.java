/*
 * ASN.1 element preset to tag 2, the universal INTEGER tag.
 */
package GaldeTor;

/**
 * An INTEGER of a PKCS#1 key.
 */
class ValueElement extends Asn1Element {
  ValueElement() {
    tag = 2;
  }
}
