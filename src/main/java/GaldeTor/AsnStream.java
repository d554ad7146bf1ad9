/*
 * A BerBuffer over AsnCodec elements; readNested reads the next element into a new AsnStream.
 */
package GaldeTor;

/**
 * A DER buffer with a cursor: the BerBuffer of AsnCodec elements.
 */
class AsnStream extends BerBuffer {
  AsnStream() {
  }

  AsnStream(byte[] data) {
    super(data);
  }

  /** The element at the cursor, over its content, with its tag. */
  AsnStream readNested() {
    return (AsnStream) readNext(new AsnStream());
  }
}
