/*
 * Reads a version 4 OpenPGP key packet body held in the data and length of the base class.
 * getPublicLength walks the algorithm's public fields (MPIs, curve OID, KDF field) to find where
 * the public part ends. That length drives writeHashHeader, and through it the fingerprint and key
 * id. toPublicKey rebuilds a JCA PublicKey from the same MPIs. Field ends pass through check, so a
 * body shorter than its fields declare raises PgpException 122.
 */
package GaldeTor;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * A version 4 key packet body (RFC 4880 5.5.2): tag 5/6 primary and 7/14 subkey, secret or public.
 * Public keys: RSA, DSA, Elgamal, ECDH, ECDSA and EdDSA (Ed25519).
 */
class KeyPacket extends PgpPacketBase {
    /**
     * OID of the Ed25519 curve as it appears in EdDSA key packets.
     */
    private static final String ED25519_OID = "1.3.6.1.4.1.11591.15.1";

    public KeyPacket(int tag) {
        this.tag = tag;
    }

    @Override
    protected void parse() {
        // parse only validates the body. getPublicLength throws on an unsupported version or
        // algorithm, or on a truncated body.
        getPublicLength();
    }

    public int getVersion() {
        // Version byte at offset 0, or 0 for an empty body.
        return this.length > 0 ? this.data[0] & 0xFF : 0;
    }

    /** Creation time in milliseconds since 1970. */
    public long getCreationTime() {
        // The four bytes at offset 1 are read as seconds and multiplied by 1000.
        return readNumber(this.data, 1, 4) * 1000;
    }

    public int getAlgorithm() {
        return this.data[5] & 0xFF;
    }

    /** Length of the public part of the body: all of it for a public key packet. */
    public int getPublicLength() {
        // The version is at byte 0, the creation time at bytes 1 to 4 and the algorithm at byte 5,
        // so a body needs at least the 8 bytes up to the first MPI length.
        if (this.length < 8 || getVersion() != 4)
            throw new PgpException(122, "Only version 4 key packets are supported.");
        switch (getAlgorithm()) {
            // RSA keys have two MPIs, n and e, from offset 6.
            case 1: case 2: case 3:
                return mpiEnd(6, 2);
            // Elgamal keys have p, g and y.
            case 16:
                return mpiEnd(6, 3);
            // DSA keys have p, q, g and y.
            case 17:
                return mpiEnd(6, 4);
            // ECDSA and EdDSA keys have a length byte at 6, then the OID, then one MPI holding the
            // point.
            case 19: case 22:
                return mpiEnd(7 + (this.data[6] & 0xFF), 1);
            // ECDH adds a KDF field after the point, and its first byte gives the length of the
            // rest. A field starting 03 ends 4 bytes after the point.
            case 18:
                int end = mpiEnd(7 + (this.data[6] & 0xFF), 1);
                return check(end + 1 + (this.data[end] & 0xFF));
            default:
                throw new PgpException(122, "Unknown public-key algorithm " + getAlgorithm() + ".");
        }
    }

    /** Key size in bits: of the modulus or prime, or of the curve. */
    public int getBitStrength() {
        int alg = getAlgorithm();
        if (alg != 18 && alg != 19 && alg != 22)
            return (int)readNumber(this.data, 6, 2);
        String oid = curveOid();
        // Ed25519 and the second listed OID get 256 directly. Other curves are looked up through
        // the platform's EC parameters, which throws 122 for an unknown curve.
        if (oid.equals(ED25519_OID) || oid.equals("1.3.6.1.4.1.3029.1.5.1"))
            return 256;
        return curveParams(oid).getCurve().getField().getFieldSize();
    }

    /** Writes the v4 fingerprint: SHA-1 of 0x99, the two-byte length and the public body. */
    public void writeFingerprint(DigestBuffer out) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            DigestBuffer b = new DigestBuffer();
            writeHashHeader(b);
            md.update(b.getBuffer(), 0, b.size());
            byte[] fp = md.digest();
            // SHA-1 yields 20 bytes, which is what writeKeyId's offset of 12 assumes.
            out.write(fp, fp.length);
        } catch (GeneralSecurityException e) {
            throw new PgpException(122, e.getMessage());
        }
    }

    /** Writes the key id: the low 8 bytes of the fingerprint. */
    public void writeKeyId(DigestBuffer out) {
        DigestBuffer fp = new DigestBuffer();
        writeFingerprint(fp);
        // Bytes 12 to 19 of the 20-byte fingerprint.
        out.write(fp.getBuffer(), 12, 8);
    }

    /** The public key as hashed in fingerprints and key signatures. */
    void writeHashHeader(DigestBuffer out) {
        // Only the public part is hashed, so a secret key packet and its public form give the same
        // fingerprint.
        int len = getPublicLength();
        // 0x99 and the two-byte length frame the body as an old-format public key packet header,
        // whatever this packet's own tag is.
        out.writeByte(0x99);
        writeNumber(out, len, 2);
        out.write(this.data, len);
    }

    PublicKey toPublicKey() {
        try {
            switch (getAlgorithm()) {
                // n is at 6 and e follows it. Algorithm 2 is not listed, so it falls through to
                // the unsupported error.
                case 1: case 3:
                    return KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(mpi(6), mpi(mpiEnd(6, 1))));
                case 17:
                    // The packet stores p, q, g and y in that order, but DSAPublicKeySpec takes y,
                    // p, q, g, hence the MPI offsets 3, 0, 1 and 2.
                    return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
                        mpi(mpiEnd(6, 3)), mpi(6), mpi(mpiEnd(6, 1)), mpi(mpiEnd(6, 2))));
                case 19:
                    // The point is read as a prefix byte followed by equal halves X and Y. For a
                    // 65-byte point, n is 32.
                    byte[] p = mpiBytes(7 + (this.data[6] & 0xFF));
                    int n = (p.length - 1) / 2;
                    ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(p, 1, 1 + n)),
                        new BigInteger(1, Arrays.copyOfRange(p, 1 + n, p.length)));
                    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curveParams(curveOid())));
                case 22:
                    byte[] q = mpiBytes(7 + (this.data[6] & 0xFF));
                    // Only Ed25519 with a 33-byte point starting 0x40 is accepted. Anything else
                    // breaks out to the unsupported error.
                    if (!curveOid().equals(ED25519_OID) || q.length != 33 || q[0] != 0x40)
                        break;
                    // The 32 bytes are little-endian y, with the top bit of the last byte giving
                    // the sign of x. That bit is read and cleared, and the bytes are reversed into
                    // the big-endian order BigInteger needs.
                    boolean xOdd = (q[32] & 0x80) != 0;
                    q[32] &= 0x7F;
                    byte[] y = new byte[32];
                    for (int i = 0; i < 32; i++)
                        y[i] = q[32 - i];
                    return KeyFactory.getInstance("Ed25519").generatePublic(
                        new EdECPublicKeySpec(NamedParameterSpec.ED25519, new EdECPoint(xOdd, new BigInteger(1, y))));
                default:
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException(122, e.getMessage());
        }
        // Reached by unlisted algorithms and by a rejected EdDSA key.
        throw new PgpException(122, "Signatures with " + AlgorithmNames.publicKeyAlgName(getAlgorithm()) + " keys are not supported.");
    }

    /** The curve OID of an EC key, dotted. */
    String curveOid() {
        // Byte 6 is the OID length, and the OID content follows from byte 7 without a DER tag or
        // length.
        int len = this.data[6] & 0xFF;
        StringBuilder sb = new StringBuilder();
        // The first byte packs the first two arcs as 40*a+b, so 0x2B gives 1.3.
        sb.append((this.data[7] & 0xFF) / 40).append('.').append((this.data[7] & 0xFF) % 40);
        long v = 0;
        for (int i = 8; i < 7 + len; i++) {
            // Later arcs are base 128, with the high bit set on every byte but the last: 0x86 0x48
            // gives 6*128+72, which is 840.
            v = (v << 7) | (this.data[i] & 0x7F);
            if ((this.data[i] & 0x80) == 0) {
                sb.append('.').append(v);
                v = 0;
            }
        }
        return sb.toString();
    }

    static ECParameterSpec curveParams(String oid) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            // The platform provider takes a dotted OID string for a named curve. An unknown curve
            // ends in the catch as 122.
            ap.init(new ECGenParameterSpec(oid));
            return ap.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new PgpException(122, "Unsupported curve " + oid + ".");
        }
    }

    /** End of count MPIs starting at pos. */
    int mpiEnd(int pos, int count) {
        for (int i = 0; i < count; i++)
            pos = check(pos + 2) + ((int)readNumber(this.data, pos, 2) + 7) / 8;
        return check(pos);
    }

    BigInteger mpi(int pos) {
        return new BigInteger(1, mpiBytes(pos));
    }

    byte[] mpiBytes(int pos) {
        // The magnitude without its 2-byte bit count.
        return Arrays.copyOfRange(this.data, pos + 2, mpiEnd(pos, 1));
    }

    private int check(int pos) {
        // An end equal to length passes, so a field may finish exactly at the end of the body.
        if (pos > this.length)
            throw new PgpException(122, "Key packet is truncated.");
        return pos;
    }

    /** Writes an MPI: bit count, then the magnitude without leading zeros. */
    static void writeMpi(DigestBuffer out, BigInteger v) {
        byte[] b = v.toByteArray();
        // toByteArray adds a 0x00 sign byte when the top bit is set, and it is dropped here. 255
        // gives 00 FF, which is written as a bit count of 8 and then FF.
        int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
        writeNumber(out, v.bitLength(), 2);
        out.write(b, skip, b.length - skip);
    }
}
