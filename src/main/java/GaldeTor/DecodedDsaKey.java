/*
 * Passes decoded BigInteger components into DsaKey as byte arrays before the base initialization
 * runs.
 */
package GaldeTor;

import java.math.BigInteger;

/**
 * A DsaKey filled from decoded numbers: a decoder (DsaKeyDecoder) sets p, q, g and x, then
 * initialize stores them as the key's components. DsaKey keeps its own components privately
 * under the same names, hence this class.
 */
abstract class DecodedDsaKey extends DsaKey {
  protected BigInteger p, q, g, x;

  @Override
  protected void initialize(String password) {
    // toByteArray gives two's complement, so 255 becomes 00 FF; all four fields must be set first.
    setP(p.toByteArray());
    setQ(q.toByteArray());
    setG(g.toByteArray());
    setX(x.toByteArray());
    super.initialize(password);
  }
}
