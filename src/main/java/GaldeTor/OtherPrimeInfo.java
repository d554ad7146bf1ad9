/*
 * A SEQUENCE of three values. fields() fixes the order prime, exponent, coefficient in which they
 * are read and written.
 */
package GaldeTor;

/**
 * OtherPrimeInfo: SEQUENCE { prime, exponent, coefficient INTEGER }.
 */
class OtherPrimeInfo extends Asn1Object {
  ValueElement prime = new ValueElement();
  ValueElement exponent = new ValueElement();
  ValueElement coefficient = new ValueElement();

  OtherPrimeInfo() {
    tag = 0x30;
  }

  @Override
  protected BaseDecoder[] fields() {
    return new BaseDecoder[] {prime, exponent, coefficient};
  }
}
