/*
 * Describes the wire type of one TDS column or value: a type code, a length, precision and scale
 * for decimals, and a collation for character data. The static factory turns a java.sql.Types code
 * into a nullable TDS type. Its maxLength values match the length bytes that the N-form readers
 * and writers switch on, such as 4 or 8 for floats.
 */
package GaldeTor;

import java.sql.Types;

/**
 * TYPE_INFO: a TDS data type with its length, precision, scale and collation.
 */
public class TypeInfo {
    public byte type;

    public long maxLength;

    public short precision;

    public short scale;

    public CharsetCodec collation;

    public FedAuthInfoToken udtInfo;

    public FedAuthAckToken xmlInfo;

    /**
     * The nullable TDS type of a java.sql.Types code, e.g. INTEGER gives INTN(4) and VARCHAR
     * NVARCHAR(4000).
     */
    public static TypeInfo of(short sqlType) {
        TypeInfo info = new TypeInfo();
        switch (sqlType) {
        case Types.TINYINT: info.set(TokenCodec.TYPE_INTN, 1); break;
        case Types.SMALLINT: info.set(TokenCodec.TYPE_INTN, 2); break;
        case Types.INTEGER: info.set(TokenCodec.TYPE_INTN, 4); break;
        case Types.BIGINT: info.set(TokenCodec.TYPE_INTN, 8); break;
        case Types.BIT:
        case Types.BOOLEAN: info.set(TokenCodec.TYPE_BITN, 1); break;
        case Types.REAL: info.set(TokenCodec.TYPE_FLTN, 4); break;
        case Types.FLOAT:
        case Types.DOUBLE: info.set(TokenCodec.TYPE_FLTN, 8); break;
        case Types.DECIMAL:
        // 17 bytes is one sign byte plus a 16-byte magnitude, enough for 38 digits; scale 10
        // leaves 28 digits before the point.
        case Types.NUMERIC: info.set(TokenCodec.TYPE_DECIMALN, 17); info.precision = 38; info.scale = 10; break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        // Length 8 picks full DATETIME, since readDateTimeN and writeDateTimeN treat only length 4
        // as SMALLDATETIME.
        case Types.TIMESTAMP_WITH_TIMEZONE: info.set(TokenCodec.TYPE_DATETIMN, 8); break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB: info.set(TokenCodec.TYPE_BIGVARBINARY, 8000); break;
        // Any code not listed lands here, character types included; 8000 is a byte length, which
        // is 4000 UTF-16 characters.
        default: info.set(TokenCodec.TYPE_NVARCHAR, 8000); info.collation = CollationFactory.DEFAULT; break;
        }
        return info;
    }

    private void set(byte type, long maxLength) {
        this.type = type;
        this.maxLength = maxLength;
    }
}
