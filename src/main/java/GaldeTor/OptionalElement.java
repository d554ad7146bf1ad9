/*
 * An element with the SEQUENCE tag that starts marked not present until setPresent(true) is
 * called.
 */
package GaldeTor;

/**
 * The optional trailing SEQUENCE of a PKCS#1 key (OtherPrimeInfos), absent until set present.
 */
class OptionalElement extends Asn1Element {
  OptionalElement() {
    tag = 0x30;
    setPresent(false);
  }
}
