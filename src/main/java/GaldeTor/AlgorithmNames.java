/*
 * Maps OpenPGP public-key and hash algorithm ids to display names; any other id gives "Unknown
 * (n)", so hash id 7 gives "Unknown (7)".
 */
package GaldeTor;

/**
 * Names of the OpenPGP algorithm ids (RFC 4880 9.1 and 9.4, RFC 6637).
 */
class AlgorithmNames {
    public static String publicKeyAlgName(int alg) {
        switch (alg) {
            case 1: return "RSA";
            case 2: return "RSA Encrypt-Only";
            case 3: return "RSA Sign-Only";
            case 16: return "Elgamal";
            case 17: return "DSA";
            case 18: return "ECDH";
            case 19: return "ECDSA";
            case 22: return "EdDSA";
            default: return "Unknown (" + alg + ")";
        }
    }

    public static String hashAlgName(int alg) {
        switch (alg) {
            case 1: return "MD5";
            case 2: return "SHA1";
            case 3: return "RIPEMD160";
            case 8: return "SHA256";
            case 9: return "SHA384";
            case 10: return "SHA512";
            case 11: return "SHA224";
            default: return "Unknown (" + alg + ")";
        }
    }

    /**
     * Delegates to ArmorEncoder, so only the first len bytes are written; a len beyond data.length
     * makes HexFormat throw.
     */
    public static void appendHex(byte[] data, int len, DigestBuffer out) {
        ArmorEncoder.encodeHex(data, len, out);
    }
}
