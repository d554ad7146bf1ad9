/*
 * Adds only constructors: empty, or over given bytes.
 */
package GaldeTor;

/**
 * A DER buffer with a cursor: the BerBuffer of Asn1Element elements and key decoders.
 */
class Asn1Buffer extends BerBuffer {
  Asn1Buffer() {
  }

  Asn1Buffer(byte[] data) {
    super(data);
  }
}
