/*
 * Renders binary OpenPGP data as upper-case hex, or as armored text whose CRC-24 checksum covers
 * exactly the bytes that are base64-encoded.
 */
package GaldeTor;

import java.util.Base64;
import java.util.HexFormat;

/**
 * Text forms of binary OpenPGP data: hex, and ASCII armor (RFC 4880 6.2).
 */
class ArmorEncoder {
    /** Appends the first len bytes of data as upper-case hex. */
    public static void encodeHex(byte[] data, int len, DigestBuffer out) {
        out.append(HexFormat.of().withUpperCase().formatHex(data, 0, len));
    }

    /** Armors packets: BEGIN line, blank line, base64 in 64-column lines, CRC-24 checksum, END line. */
    public static String armor(byte[] data, int len, String blockType) {
        // Only the first len bytes are encoded, matching the bytes the checksum loop covers.
        byte[] bytes = java.util.Arrays.copyOf(data, len);
        int crc = 0xB704CE;
        for (int i = 0; i < len; i++) {
            // Each byte enters the top of the 24-bit register; a bit 24 set after a shift applies
            // the polynomial, which keeps crc within 24 bits.
            crc ^= (data[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        // Three checksum bytes, high byte first, encode to exactly four base64 characters with no
        // padding.
        byte[] sum = {(byte)(crc >> 16), (byte)(crc >> 8), (byte)crc};
        return "-----BEGIN " + blockType + "-----\r\n\r\n"
            + Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(bytes) + "\r\n"
            + "=" + Base64.getEncoder().encodeToString(sum) + "\r\n"
            + "-----END " + blockType + "-----\r\n";
    }
}
