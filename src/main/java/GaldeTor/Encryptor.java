/*
 * Maps a JDBC type, precision and scale to a TypeInfo.
 */
package GaldeTor;

/**
 * Chooses the TDS type of a result column from its JDBC type, precision and scale.
 */
public interface Encryptor {

    TypeInfo typeOf(int sqlType, int precision, int scale);
}
