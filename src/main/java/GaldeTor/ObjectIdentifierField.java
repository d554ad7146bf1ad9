/*
 * Converts between the dotted text in value and the content octets of an OBJECT IDENTIFIER, as
 * base-128 subidentifiers. The first two arcs share one subidentifier, 40 * first + second.
 */
package GaldeTor;

import java.math.BigInteger;

/**
 * OBJECT IDENTIFIER (tag 6); value is the dotted text.
 */
class ObjectIdentifierField extends BaseDecoder {
  String value;

  ObjectIdentifierField() {
    super(6);
  }

  @Override
  protected byte[] encodeContent() {
    String[] arcs = value.split("\\.");
    BerBuffer out = new BerBuffer();
    // Arc 0 is never written alone but folded into arc 1, so "1.2.840" gives 42 and then 840.
    for (int i = 1; i < arcs.length; i++) {
      BigInteger v = new BigInteger(arcs[i]);
      if (i == 1) {
        v = v.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
      }
      // Seven bits go in each byte, with one byte for zero. Bytes are filled from the end, so only
      // the last lacks the 0x80 flag: 840 becomes 0x86 0x48.
      byte[] b = new byte[(v.bitLength() + 6) / 7 + (v.signum() == 0 ? 1 : 0)];
      for (int k = b.length - 1; k >= 0; k--) {
        b[k] = (byte) (v.intValue() & 0x7F | (k == b.length - 1 ? 0 : 0x80));
        v = v.shiftRight(7);
      }
      out.write(b);
    }
    return out.toByteArray();
  }

  @Override
  protected void decodeValue(byte[] c) {
    StringBuilder s = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    for (byte b : c) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
      // A byte with its high bit set only adds seven bits. The first clear byte ends the
      // subidentifier, and any bytes after the last clear byte are ignored.
      if (b < 0) {
        continue;
      }
      if (s.length() == 0) {
        // The first arc is capped at 2, so 42 gives 1.2 and 100 gives 2.20.
        int first = Math.min(v.divide(BigInteger.valueOf(40)).intValue(), 2);
        s.append(first).append('.').append(v.subtract(BigInteger.valueOf(40L * first)));
      } else {
        s.append('.').append(v);
      }
      v = BigInteger.ZERO;
    }
    value = s.toString();
  }
}
