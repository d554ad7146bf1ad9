/*
 * Maps a numeric code to fixed text. Any code not listed, such as 200, falls back to "OpenPGP
 * error 200.".
 */
package GaldeTor;

/**
 * Texts of the OpenPGP error codes.
 */
class PgpMessages {
    public static String getMessage(int code) {
        switch (code) {
            case 102: return "No key specified.";
            case 105: return "Invalid parameter: no data source specified.";
            case 119: return "Subkey signature is not valid!";
            case 122: return "The specified key is invalid.";
            default: return "OpenPGP error " + code + ".";
        }
    }
}
