package GaldeTor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signer: a primary secret key packet (tag 5, RFC 4880 5.5.3). Its secret part is plain or
 * AES-encrypted under a passphrase (S2K simple, salted or iterated and salted).
 */
class SigningKey extends KeyPacket {
    public SigningKey() {
        super(5);
    }

    /** Unlocks the secret part with the passphrase. */
    PrivateKey getPrivateKey(String passphrase) {
        int pos = getPublicLength();
        if (pos >= this.length)
            throw new PgpException(102, PgpMessages.getMessage(102));
        int usage = this.data[pos++] & 0xFF;
        try {
            byte[] secret;
            if (usage == 0) {
                secret = Arrays.copyOfRange(this.data, pos, this.length);
            } else if (usage == 254 || usage == 255) {
                int keyLen = ((this.data[pos++] & 0xFF) - 5) * 8;
                if (keyLen < 16 || keyLen > 32)
                    throw new PgpException(122, "Only AES-encrypted secret keys are supported.");
                int s2kType = this.data[pos++];
                int hash = this.data[pos++];
                byte[] salt = new byte[0];
                long count = 0;
                if (s2kType == 1 || s2kType == 3) {
                    salt = Arrays.copyOfRange(this.data, pos, pos + 8);
                    pos += 8;
                }
                if (s2kType == 3) {
                    int c = this.data[pos++] & 0xFF;
                    count = (16L + (c & 15)) << ((c >> 4) + 6);
                }
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(s2k(hash, passphrase, salt, count, keyLen), "AES"),
                    new IvParameterSpec(this.data, pos, 16));
                secret = cipher.doFinal(this.data, pos + 16, this.length - pos - 16);
            } else {
                throw new PgpException(122, "Secret key protection " + usage + " is not supported.");
            }
            int end = secret.length - (usage == 254 ? 20 : 2);
            byte[] sum = checksum(secret, end, usage == 254);
            if (end < 0 || !Arrays.equals(sum, 0, sum.length, secret, end, secret.length))
                throw new PgpException(122, "Wrong passphrase or damaged secret key.");
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(secret, 2, 2 + ((int)readNumber(secret, 0, 2) + 7) / 8));
            switch (getAlgorithm()) {
                case 1: case 3:
                    return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(mpi(6), x));
                case 17:
                    return KeyFactory.getInstance("DSA").generatePrivate(
                        new DSAPrivateKeySpec(x, mpi(6), mpi(mpiEnd(6, 1)), mpi(mpiEnd(6, 2))));
                case 19:
                    return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(x, curveParams(curveOid())));
                case 22:
                    byte[] d = x.toByteArray();
                    byte[] seed = new byte[32];
                    int n = Math.min(d.length, 32);
                    System.arraycopy(d, d.length - n, seed, 32 - n, n);
                    return KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed));
                default:
                    throw new PgpException(122, "Signing with " + AlgorithmNames.publicKeyAlgName(getAlgorithm()) + " keys is not supported.");
            }
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            throw new PgpException(122, PgpMessages.getMessage(122));
        }
    }

    private static byte[] checksum(byte[] b, int len, boolean sha1) throws GeneralSecurityException {
        if (len < 0)
            return new byte[0];
        if (sha1) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(b, 0, len);
            return md.digest();
        }
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += b[i] & 0xFF;
        return new byte[] {(byte)(sum >> 8), (byte)sum};
    }

    /** String-to-key (RFC 4880 3.7): hashes salt and passphrase, count bytes in all when iterated. */
    private static byte[] s2k(int hash, String passphrase, byte[] salt, long count, int keyLen) throws GeneralSecurityException {
        byte[] pass = passphrase == null ? new byte[0] : passphrase.getBytes(StandardCharsets.UTF_8);
        byte[] sp = Arrays.copyOf(salt, salt.length + pass.length);
        System.arraycopy(pass, 0, sp, salt.length, pass.length);
        byte[] key = new byte[keyLen];
        for (int done = 0, round = 0; done < keyLen; round++) {
            MessageDigest md = MessageDigest.getInstance(SignaturePacket.digestName(hash));
            md.update(new byte[round]);
            for (long left = Math.max(count, sp.length); left > 0 && sp.length > 0; left -= sp.length)
                md.update(sp, 0, (int)Math.min(left, sp.length));
            byte[] h = md.digest();
            int n = Math.min(h.length, keyLen - done);
            System.arraycopy(h, 0, key, done, n);
            done += n;
        }
        return key;
    }
}
