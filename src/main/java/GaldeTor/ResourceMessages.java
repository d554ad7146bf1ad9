/*
 * Builds the TDS codec's error texts by filling in placeholders through MessageResources.format.
 */
package GaldeTor;

/**
 * Message texts of the TDS codec.
 */
public class ResourceMessages {

    public static String unsupportedType(String type) {
        return MessageResources.format("The data type {0} is not supported.", type);
    }

    public static String unknownType(byte type) {
        // Masking with 0xFF prints the byte as unsigned: (byte) 0xE7, which is -25, shows as e7
        // rather than ffffffe7.
        return MessageResources.format("Unknown data type 0x{0}.", Integer.toHexString(type & 0xFF));
    }

    public static String unsupportedInVersion(String operation, String version) {
        return MessageResources.format("The operation {0} is not supported in TDS version {1}.", operation, version);
    }

    public static String unknownPreloginOption(byte option) {
        return MessageResources.format("Unknown PRELOGIN option {0}.", option);
    }

    public static String unknownTransactionRequestType(short type) {
        return MessageResources.format("Unknown transaction manager request type {0}.", type);
    }

    public static String invalidTypeInfo(String type) {
        return MessageResources.format("Invalid type information for {0}.", type);
    }
}
