/*
 * Token holding a procedure output parameter: its name and ordinal, status and flags, user type,
 * type information, encryption metadata and value.
 */
package GaldeTor;

/**
 * RETURNVALUE: an output parameter of a procedure with its type and value.
 */
public class ReturnValueToken implements Token {
    public final String name;

    public final int ordinal;

    public final byte status;

    public final long userType;

    public final short flags;

    public final TypeInfo typeInfo;

    public final CryptoMetadata crypto;

    public final Object value;

    /**
     * Every field is final and set only here, so a token's fields do not change after it is built.
     */
    public ReturnValueToken(String name, int ordinal, byte status, long userType, short flags, TypeInfo typeInfo,
            CryptoMetadata crypto, Object value) {
        this.name = name;
        this.ordinal = ordinal;
        this.status = status;
        this.userType = userType;
        this.flags = flags;
        this.typeInfo = typeInfo;
        this.crypto = crypto;
        this.value = value;
    }
}
