/*
 * One method writes the object's DER encoding into the given buffer.
 */
package GaldeTor;

/**
 * Anything that writes itself into a DerBuffer.
 */
interface Asn1Encodable {
  void encode(DerBuffer out);
}
