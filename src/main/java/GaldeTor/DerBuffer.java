/*
 * Cursor-based DER reader whose readElement returns the next element, with its tag, as a new
 * DerBuffer.
 */
package GaldeTor;

/**
 * A DER buffer with a cursor: the BerBuffer of Asn1Object elements.
 */
class DerBuffer extends BerBuffer {
  DerBuffer() {
  }

  DerBuffer(byte[] data) {
    super(data);
  }

  /** The element at the cursor, over its content, with its tag. */
  DerBuffer readElement() {
    return (DerBuffer) readNext(new DerBuffer());
  }
}
