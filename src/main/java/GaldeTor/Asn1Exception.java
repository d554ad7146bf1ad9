/*
 * Carries a numeric code with its message through CalendarException's constructor.
 */
package GaldeTor;

/**
 * An ASN.1 decoding or encoding error with a numeric code.
 */
public class Asn1Exception extends CalendarException {
  public Asn1Exception(int code, String message) {
    super(code, message);
  }
}
