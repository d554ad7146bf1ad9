/*
 * Tells whether a signature packet holds any data.
 */
package GaldeTor;

/**
 * Checks on signature packets.
 */
class RevocationChecker {
    /** True when no signature has been loaded. */
    public static boolean isEmpty(SignaturePacket sp) {
        // A null packet counts as empty too.
        return sp == null || sp.getLength() == 0;
    }
}
