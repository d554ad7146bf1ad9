/*
 * An immutable record of what it takes to type and decrypt an Always Encrypted value: the user
 * type, the plain base type, the cipher by id and name, the encryption type and the normalization
 * version. All fields are final and set once by the constructor.
 */
package GaldeTor;

/**
 * The Always Encrypted metadata of a value: its plain type and the cipher it is encrypted with.
 */
public class CryptoMetadata {
    public final long userType;

    public final TypeInfo baseType;

    public final byte algorithmId;

    public final String algorithmName;

    public final byte encryptionType;

    public final byte normalizationVersion;

    public CryptoMetadata(long userType, TypeInfo baseType, byte algorithmId, String algorithmName, byte encryptionType,
            byte normalizationVersion) {
        this.userType = userType;
        this.baseType = baseType;
        this.algorithmId = algorithmId;
        this.algorithmName = algorithmName;
        this.encryptionType = encryptionType;
        this.normalizationVersion = normalizationVersion;
    }
}
