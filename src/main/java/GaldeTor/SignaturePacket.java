package GaldeTor;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * A version 4 signature packet body (RFC 4880 5.2.3). Signs and verifies key bindings, whose hash
 * covers the primary key and the subkey; the JDK's java.security does the signing.
 */
class SignaturePacket extends PgpPacketBase {
    private int hashAlgorithm;

    private int hashedEnd;

    private int unhashedEnd;

    private boolean valid;

    public SignaturePacket() {
        this.tag = 2;
        reset();
    }

    public void reset() {
        this.data = new byte[0];
        this.length = 0;
        this.valid = false;
        this.hashAlgorithm = 8;
    }

    @Override
    protected void parse() {
        this.valid = false;
        if (this.length < 10 || this.data[0] != 4)
            return;
        this.hashAlgorithm = this.data[3] & 0xFF;
        this.hashedEnd = 6 + (int)readNumber(this.data, 4, 2);
        if (this.hashedEnd + 2 > this.length)
            return;
        this.unhashedEnd = this.hashedEnd + 2 + (int)readNumber(this.data, this.hashedEnd, 2);
        try {
            this.valid = this.unhashedEnd + 2 < this.length && areaFits(6, this.hashedEnd)
                && areaFits(this.hashedEnd + 2, this.unhashedEnd);
        } catch (IndexOutOfBoundsException e) {
            this.valid = false;
        }
    }

    /** True when a version 4 signature is loaded. */
    public boolean isValid() {
        return this.valid;
    }

    public int getSignatureType() {
        return this.length > 1 ? this.data[1] & 0xFF : 0;
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /** The key flags subpacket (27) of the hashed area; 0 when absent. */
    public int getKeyFlags() {
        int pos = findSubpacket(27, false);
        int flags = 0;
        for (int i = 0; pos >= 0 && i < 4 && i < bodyLength(pos); i++)
            flags |= (this.data[bodyStart(pos) + i] & 0xFF) << (8 * i);
        return flags;
    }

    /** The issuer key id (subpacket 16, else the last 8 bytes of subpacket 33); null when absent. */
    public byte[] getIssuerKeyId() {
        int pos = findSubpacket(16, true);
        if (pos < 0)
            pos = findSubpacket(33, true);
        if (pos < 0 || bodyLength(pos) < 8)
            return null;
        int end = bodyStart(pos) + bodyLength(pos);
        return Arrays.copyOfRange(this.data, end - 8, end);
    }

    /**
     * Signs a subkey binding (0x18) with the primary secret key; the passphrase unlocks it. Hashed
     * and unhashed subpackets of a loaded signature (key flags, embedded back-signature...) are
     * kept; the creation time becomes now.
     */
    public void sign(SigningKey signer, String hint, KeyPacket subkey) {
        DigestBuffer hashed = new DigestBuffer();
        hashed.write(new byte[] {5, 2}, 2);
        writeNumber(hashed, System.currentTimeMillis() / 1000, 4);
        copySubpackets(hashed, 6, this.hashedEnd);
        DigestBuffer unhashed = new DigestBuffer();
        unhashed.write(new byte[] {9, 16}, 2);
        signer.writeKeyId(unhashed);
        copySubpackets(unhashed, this.hashedEnd + 2, this.unhashedEnd);
        DigestBuffer body = new DigestBuffer();
        body.write(new byte[] {4, 0x18, (byte)signer.getAlgorithm(), (byte)this.hashAlgorithm}, 4);
        writeNumber(body, hashed.size(), 2);
        body.write(hashed.getBuffer(), hashed.size());
        int end = body.size();
        writeNumber(body, unhashed.size(), 2);
        body.write(unhashed.getBuffer(), unhashed.size());
        try {
            Signature engine = engine(signer.getAlgorithm(), this.hashAlgorithm);
            engine.initSign(signer.getPrivateKey(hint));
            byte[] toSign = signedData(signer, subkey, body.getBuffer(), end);
            byte[] digest = MessageDigest.getInstance(digestName(this.hashAlgorithm)).digest(toSign);
            engine.update(signer.getAlgorithm() == 22 ? digest : toSign);
            byte[] sig = engine.sign();
            body.write(digest, 2);
            if (signer.getAlgorithm() == 22) {
                KeyPacket.writeMpi(body, new BigInteger(1, Arrays.copyOf(sig, 32)));
                KeyPacket.writeMpi(body, new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)));
            } else if (signer.getAlgorithm() == 17 || signer.getAlgorithm() == 19) {
                for (BigInteger v : derToValues(sig))
                    KeyPacket.writeMpi(body, v);
            } else {
                KeyPacket.writeMpi(body, new BigInteger(1, sig));
            }
        } catch (GeneralSecurityException e) {
            throw new PgpException(122, e.getMessage());
        }
        load(body.getBuffer(), body.size());
    }

    /** Verifies this signature over the binding of subkey to master, with master's public key. */
    public boolean verify(KeyPacket master, KeyPacket subkey) {
        if (!this.valid)
            throw new PgpException(119, "No version 4 signature to verify.");
        int alg = this.data[2] & 0xFF;
        PublicKey pub = master.toPublicKey();
        try {
            Signature engine = engine(alg, this.hashAlgorithm);
            engine.initVerify(pub);
            byte[] signed = signedData(master, subkey, this.data, this.hashedEnd);
            byte[] digest = MessageDigest.getInstance(digestName(this.hashAlgorithm)).digest(signed);
            if (digest[0] != this.data[this.unhashedEnd] || digest[1] != this.data[this.unhashedEnd + 1])
                return false;
            engine.update(alg == 22 ? digest : signed);
            int pos = this.unhashedEnd + 2;
            byte[] r = mpiAt(pos);
            if (alg == 1 || alg == 3)
                return engine.verify(pad(r, (((RSAPublicKey)pub).getModulus().bitLength() + 7) / 8));
            byte[] s = mpiAt(pos + 2 + r.length);
            if (alg == 22)
                return engine.verify(concat(pad(r, 32), pad(s, 32)));
            return engine.verify(valuesToDer(new BigInteger(1, r), new BigInteger(1, s)));
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    /** JDK name of an OpenPGP hash algorithm. */
    static String digestName(int hash) {
        switch (hash) {
            case 1: return "MD5";
            case 2: return "SHA-1";
            case 8: return "SHA-256";
            case 9: return "SHA-384";
            case 10: return "SHA-512";
            case 11: return "SHA-224";
            default: throw new PgpException(122, "Unsupported hash algorithm " + AlgorithmNames.hashAlgName(hash) + ".");
        }
    }

    private static Signature engine(int alg, int hash) throws GeneralSecurityException {
        String h = digestName(hash).replace("-", "");
        switch (alg) {
            case 1: case 3: return Signature.getInstance(h + "withRSA");
            case 17: return Signature.getInstance(h + "withDSA");
            case 19: return Signature.getInstance(h + "withECDSA");
            case 22: return Signature.getInstance("Ed25519");
            default: throw new PgpException(122, "Unsupported signature algorithm " + AlgorithmNames.publicKeyAlgName(alg) + ".");
        }
    }

    /** Hashed data of a key binding: both keys, the signature's hashed part and the v4 trailer. */
    private static byte[] signedData(KeyPacket primary, KeyPacket subkey, byte[] sig, int hashedEnd) {
        DigestBuffer b = new DigestBuffer();
        primary.writeHashHeader(b);
        subkey.writeHashHeader(b);
        b.write(sig, hashedEnd);
        b.write(new byte[] {4, (byte)0xFF}, 2);
        writeNumber(b, hashedEnd, 4);
        return b.getBytes();
    }

    /** Offset of the first subpacket of the type (hashed area, then unhashed); -1 if none. */
    private int findSubpacket(int type, boolean unhashed) {
        for (int pos = 6; this.valid; pos += subpacketSize(pos)) {
            if (pos == this.hashedEnd) {
                if (!unhashed)
                    break;
                pos += 2;
            }
            if (pos >= this.unhashedEnd)
                break;
            if ((this.data[pos + lengthSize(this.data, pos)] & 0x7F) == type)
                return pos;
        }
        return -1;
    }

    /** Copies a loaded signature's subpackets from start to end, less creation time and issuer. */
    private void copySubpackets(DigestBuffer out, int start, int end) {
        for (int pos = start; this.valid && pos < end; pos += subpacketSize(pos)) {
            int type = this.data[pos + lengthSize(this.data, pos)] & 0x7F;
            if (type != 2 && type != 16 && type != 33)
                out.write(this.data, pos, subpacketSize(pos));
        }
    }

    /** True when the subpackets from start fill the area up to end exactly. */
    private boolean areaFits(int start, int end) {
        int pos = start;
        while (pos < end)
            pos += subpacketSize(pos);
        return pos == end;
    }

    private int subpacketSize(int pos) {
        return lengthSize(this.data, pos) + readLength(this.data, pos);
    }

    /** Start of the body of the subpacket at pos. */
    private int bodyStart(int pos) {
        return pos + lengthSize(this.data, pos) + 1;
    }

    private int bodyLength(int pos) {
        return readLength(this.data, pos) - 1;
    }

    private byte[] mpiAt(int pos) {
        int len = ((int)readNumber(this.data, pos, 2) + 7) / 8;
        if (pos + 2 + len > this.length)
            throw new IndexOutOfBoundsException();
        return Arrays.copyOfRange(this.data, pos + 2, pos + 2 + len);
    }

    private static byte[] pad(byte[] b, int len) {
        byte[] out = new byte[Math.max(len, b.length)];
        System.arraycopy(b, 0, out, out.length - b.length, b.length);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** DER SEQUENCE of two INTEGERs, as DSA and ECDSA signatures are in the JDK. */
    private static byte[] valuesToDer(BigInteger r, BigInteger s) {
        byte[] a = r.toByteArray();
        byte[] b = s.toByteArray();
        DigestBuffer seq = new DigestBuffer();
        for (byte[] v : new byte[][] {a, b}) {
            seq.writeByte(2);
            derLength(seq, v.length);
            seq.write(v, v.length);
        }
        DigestBuffer out = new DigestBuffer();
        out.writeByte(0x30);
        derLength(out, seq.size());
        out.write(seq.getBuffer(), seq.size());
        return out.getBytes();
    }

    private static void derLength(DigestBuffer out, int len) {
        if (len > 127)
            out.writeByte(0x81);
        out.writeByte(len);
    }

    private static BigInteger[] derToValues(byte[] der) {
        int pos = (der[1] & 0x80) != 0 ? 3 : 2;
        BigInteger[] v = new BigInteger[2];
        for (int i = 0; i < 2; i++) {
            int len = der[pos + 1] & 0xFF;
            v[i] = new BigInteger(Arrays.copyOfRange(der, pos + 2, pos + 2 + len));
            pos += 2 + len;
        }
        return v;
    }
}
