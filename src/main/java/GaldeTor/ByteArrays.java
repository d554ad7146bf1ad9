package GaldeTor;

/**
 * Byte array helpers under the name the key decoders use.
 */
class ByteArrays extends ByteUtil {
  static byte[] slice(byte[] b, int off, int len) {
    return copyRange(b, off, len);
  }
}
