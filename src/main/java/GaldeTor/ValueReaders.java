/*
 * Decodes TDS values from a TokenReader, one static reader per wire type. Each reader consumes
 * exactly the bytes its type occupies, so the stream stays aligned for the next column. The
 * nullable forms mark NULL in different ways: readByteLen treats a zero length byte as NULL, the
 * 2-byte forms use 0xFFFF, text and image use a 4-byte -1, and PLP uses an all-ones 8-byte length.
 * LOGIN7 strings are read by offset through a ByteStringDecoder whose position is restored
 * afterwards. readVariant rebuilds a length-prefixed value and hands it to
 * TokenCodec.readValueData.
 */
package GaldeTor;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;

/**
 * Reads the values of the TDS data types (MS-TDS 2.2.5.5): each reader takes its length prefix
 * (where the type has one) and returns null for the type's NULL.
 */
public class ValueReaders {
    /**
     * DATETIME and SMALLDATETIME count days from this base; readDateTime can add negative days for
     * earlier dates.
     */
    private static final LocalDateTime BASE_1900 = LocalDateTime.of(1900, 1, 1, 0, 0);

    /**
     * DATE, DATETIME2 and DATETIMEOFFSET count days from this base as a 3-byte unsigned number.
     */
    private static final LocalDate BASE_0001 = LocalDate.of(1, 1, 1);

    // primitives

    public static byte readByte(TokenReader r) throws IOException {
        return r.readBytes(1)[0];
    }

    public static int readUnsignedByte(TokenReader r) throws IOException {
        return r.readUnsignedByte();
    }

    public static int readUnsignedShort(TokenReader r) throws IOException {
        return r.readUnsignedShort();
    }

    public static int readInt(TokenReader r) throws IOException {
        return r.readInt();
    }

    public static long readUnsignedInt(TokenReader r) throws IOException {
        // Masking the sign-extended int keeps values above 0x7FFFFFFF positive, e.g. -1 becomes
        // 4294967295.
        return r.readInt() & 0xFFFFFFFFL;
    }

    public static long readLong(TokenReader r) throws IOException {
        // The eight bytes are read raw and ordered little-endian here rather than through the
        // reader.
        return ByteBuffer.wrap(r.readBytes(8)).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    // strings and bytes

    /** B_VARCHAR: a byte count of characters, then UTF-16LE. */
    public static String readBVarChar(TokenReader r) throws IOException {
        // The prefix counts characters, so it is doubled to get the UTF-16LE byte count: 5 means
        // 10 bytes.
        return utf16(r.readBytes(2 * r.readUnsignedByte()));
    }

    /** US_VARCHAR: a 2-byte count of characters, then UTF-16LE. */
    public static String readUsVarChar(TokenReader r) throws IOException {
        return utf16(r.readBytes(2 * r.readUnsignedShort()));
    }

    public static byte[] readBVarByte(TokenReader r) throws IOException {
        return r.readBytes(r.readUnsignedByte());
    }

    /** The US_VARBYTE value of a transaction manager request. */
    public static byte[] readUsVarByte(TokenReader r) throws IOException {
        return r.readBytes(r.readUnsignedShort());
    }

    /** A partially length-prefixed value: the total length, then chunks up to a zero one. */
    public static byte[] readPlp(TokenReader r) throws IOException {
        // An all-ones total length marks NULL; any other total is not consulted, so only the
        // chunks decide how many bytes are read.
        if (readLong(r) == -1L) {
            return null;
        }
        TokenOutputStream out = new TokenOutputStream();
        // Each chunk has a 4-byte length and a zero length ends the value, so chunks of 3 and then
        // 4 bytes give a 7-byte array.
        for (int chunk = r.readInt(); chunk != 0; chunk = r.readInt()) {
            out.write(r.readBytes(chunk));
        }
        return out.toByteArray();
    }

    // LOGIN7 fields: an offset from the start of the message and a length, read without moving on

    public static String readStringAt(ByteStringDecoder r, int offset, int length) throws IOException {
        // length counts characters, hence the doubling; a zero length gives null, not an empty
        // string.
        byte[] bytes = readBytesAt(r, offset, 2 * length);
        return bytes == null ? null : utf16(bytes);
    }

    public static String readPasswordAt(ByteStringDecoder r, int offset, int length) throws IOException {
        byte[] bytes = readBytesAt(r, offset, 2 * length);
        return bytes == null ? null : TokenCodec.decodePassword(bytes);
    }

    public static byte[] readBytesAt(ByteStringDecoder r, int offset, int length) throws IOException {
        if (length == 0) {
            return null;
        }
        // The position is marked before seeking and reset in finally, so the decoder's position is
        // the same after the call even if the read fails.
        r.mark();
        try {
            r.seek(offset);
            return r.readBytes(length);
        } finally {
            r.reset();
        }
    }

    // one reader per type

    public static byte[] readBigVarBinary(TokenReader r, long tdsVersion, int maxLength) throws IOException {
        // A 2-byte length where 0xFFFF marks NULL; a length of 0 gives an empty array, not NULL.
        int length = r.readUnsignedShort();
        return length == 0xFFFF ? null : r.readBytes(length);
    }

    public static String readBigVarChar(TokenReader r, CharsetCodec collation) throws IOException {
        byte[] bytes = readBigBinary(r);
        // The column collation's codec decodes the bytes, unlike the N types, which always use
        // UTF-16LE.
        return bytes == null ? null : collation.decode(bytes, 0, bytes.length);
    }

    public static byte[] readBigBinary(TokenReader r) throws IOException {
        return readBigVarBinary(r, 0, 0);
    }

    public static String readBigChar(TokenReader r, CharsetCodec collation) throws IOException {
        return readBigVarChar(r, collation);
    }

    public static String readNVarChar(TokenReader r) throws IOException {
        byte[] bytes = readBigBinary(r);
        return bytes == null ? null : utf16(bytes);
    }

    public static String readNChar(TokenReader r) throws IOException {
        return readNVarChar(r);
    }

    public static byte[] readUdt(TokenReader r) throws IOException {
        return readBigBinary(r);
    }

    public static String readXml(TokenReader r) throws IOException {
        return readNVarChar(r);
    }

    public static Object readNull(TokenReader r) {
        return null;
    }

    /** IMAGE, TEXT and NTEXT: a 4-byte length, -1 for NULL. */
    public static byte[] readImage(TokenReader r) throws IOException {
        int length = r.readInt();
        // Unlike the 1- and 2-byte forms, a zero length here is an empty value; only -1 is NULL.
        return length == -1 ? null : r.readBytes(length);
    }

    public static String readText(TokenReader r, CharsetCodec collation) throws IOException {
        byte[] bytes = readImage(r);
        return bytes == null ? null : collation.decode(bytes, 0, bytes.length);
    }

    public static String readNText(TokenReader r) throws IOException {
        byte[] bytes = readImage(r);
        return bytes == null ? null : utf16(bytes);
    }

    /** A GUID: the first three groups little-endian, the rest in order. */
    public static UUID readGuid(TokenReader r) throws IOException {
        byte[] b = readByteLen(r);
        if (b == null) {
            return null;
        }
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0-3, 4-5 and 6-7 are read little-endian and masked so that sign extension cannot
        // spill into the higher groups.
        long high = (le.getInt(0) & 0xFFFFFFFFL) << 32 | (le.getShort(4) & 0xFFFFL) << 16 | (le.getShort(6) & 0xFFFFL);
        // The last eight bytes stay in wire order, since ByteBuffer defaults to big-endian.
        return new UUID(high, ByteBuffer.wrap(b, 8, 8).getLong());
    }

    public static byte[] readVarBinary(TokenReader r) throws IOException {
        return readByteLen(r);
    }

    public static byte[] readBinary(TokenReader r) throws IOException {
        return readByteLen(r);
    }

    public static String readVarChar(TokenReader r) throws IOException {
        byte[] bytes = readByteLen(r);
        return bytes == null ? null : CollationFactory.DEFAULT.decode(bytes, 0, bytes.length);
    }

    public static String readChar(TokenReader r) throws IOException {
        return readVarChar(r);
    }

    public static Object readIntN(TokenReader r) throws IOException {
        byte[] b = readByteLen(r);
        // The result type follows the length byte through fixedInt, e.g. length 4 gives an
        // Integer.
        return b == null ? null : fixedInt(b);
    }

    public static Short readInt1(TokenReader r) throws IOException {
        // TINYINT is unsigned, so it is widened to Short to keep the range 0-255.
        return (short) r.readUnsignedByte();
    }

    public static Boolean readBit(TokenReader r) throws IOException {
        return r.readUnsignedByte() != 0;
    }

    public static Boolean readBitN(TokenReader r) throws IOException {
        byte[] b = readByteLen(r);
        return b == null ? null : b[0] != 0;
    }

    public static Short readInt2(TokenReader r) throws IOException {
        // The unsigned read is cast back to short, which restores SMALLINT's sign: 0xFFFF gives
        // -1.
        return (short) r.readUnsignedShort();
    }

    public static Integer readInt4(TokenReader r) throws IOException {
        return r.readInt();
    }

    public static Long readInt8(TokenReader r) throws IOException {
        return readLong(r);
    }

    public static Float readReal(TokenReader r) throws IOException {
        return Float.intBitsToFloat(r.readInt());
    }

    public static Double readFloat(TokenReader r) throws IOException {
        return Double.longBitsToDouble(readLong(r));
    }

    public static Object readFloatN(TokenReader r) throws IOException {
        byte[] b = readByteLen(r);
        if (b == null) {
            return null;
        }
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Length 4 is REAL and any other length is read as an 8-byte FLOAT.
        return b.length == 4 ? (Object) le.getFloat() : (Object) le.getDouble();
    }

    /** MONEY: the high 4 bytes, then the low 4 bytes, of ten-thousandths. */
    public static BigDecimal readMoney(TokenReader r) throws IOException {
        // The high half is signed and the low half masked, so high 0 and low 12345 give 1.2345,
        // while high -1 and low 0xFFFFFFFF give -0.0001.
        long high = r.readInt();
        long low = r.readInt() & 0xFFFFFFFFL;
        return BigDecimal.valueOf(high << 32 | low, 4);
    }

    public static BigDecimal readSmallMoney(TokenReader r) throws IOException {
        return BigDecimal.valueOf(r.readInt(), 4);
    }

    public static BigDecimal readMoneyN(TokenReader r) throws IOException {
        int length = r.readUnsignedByte();
        // Length 0 is NULL, 4 is SMALLMONEY and any other length is read as 8-byte MONEY.
        return length == 0 ? null : length == 4 ? readSmallMoney(r) : readMoney(r);
    }

    /** DECIMAL and NUMERIC: a sign byte (1 positive), then the unscaled magnitude little-endian. */
    public static BigDecimal readDecimalN(TokenReader r, short precision, short scale) throws IOException {
        byte[] b = readByteLen(r);
        if (b == null) {
            return null;
        }
        // The magnitude bytes are reversed into the big-endian order BigInteger needs; e.g. 01 39
        // 30 00 00 gives 0x3039 = 12345, which is 123.45 at scale 2.
        byte[] magnitude = new byte[b.length - 1];
        for (int i = 1; i < b.length; i++) {
            magnitude[b.length - 1 - i] = b[i];
        }
        BigInteger unscaled = new BigInteger(1, magnitude);
        // Sign byte 1 keeps the value positive; any other value negates it.
        return new BigDecimal(b[0] == 1 ? unscaled : unscaled.negate(), scale);
    }

    public static BigDecimal readDecimal(TokenReader r) throws IOException {
        return readDecimalN(r, (short) 38, (short) 0);
    }

    /** DATETIME: days since 1900-01-01, then 1/300 seconds since midnight. */
    public static LocalDateTime readDateTime(TokenReader r) throws IOException {
        int days = r.readInt();
        long ticks = r.readInt() & 0xFFFFFFFFL;
        // ticks*10/3 turns 1/300 s into milliseconds and the +1 rounds to nearest: 1 tick gives 3
        // ms, 2 give 7 ms and 300 give exactly 1000 ms.
        return BASE_1900.plusDays(days).plusNanos((ticks * 10 + 1) / 3 * 1000000L);
    }

    /** SMALLDATETIME: days since 1900-01-01, then minutes since midnight. */
    public static LocalDateTime readSmallDateTime(TokenReader r) throws IOException {
        // SMALLDATETIME days are unsigned 16-bit, so no date before the base can come out.
        int days = r.readUnsignedShort();
        return BASE_1900.plusDays(days).plusMinutes(r.readUnsignedShort());
    }

    public static LocalDateTime readDateTimeN(TokenReader r) throws IOException {
        int length = r.readUnsignedByte();
        // Length 0 is NULL, 4 is SMALLDATETIME and any other length is 8-byte DATETIME.
        return length == 0 ? null : length == 4 ? readSmallDateTime(r) : readDateTime(r);
    }

    public static LocalDate readDate(TokenReader r) throws IOException {
        byte[] b = readByteLen(r);
        // The three bytes are an unsigned little-endian day count from BASE_0001.
        return b == null ? null : BASE_0001.plusDays(unsigned(b, 0, 3));
    }

    public static LocalTime readTime(TokenReader r, short scale) throws IOException {
        byte[] b = readByteLen(r);
        return b == null ? null : time(b, 0, b.length, scale);
    }

    public static LocalDateTime readDateTime2(TokenReader r, short scale) throws IOException {
        byte[] b = readByteLen(r);
        if (b == null) {
            return null;
        }
        // The time bytes come first and the last three bytes hold the day count.
        return LocalDateTime.of(BASE_0001.plusDays(unsigned(b, b.length - 3, 3)), time(b, 0, b.length - 3, scale));
    }

    /** DATETIMEOFFSET: the UTC date and time, then the offset in minutes. */
    public static OffsetDateTime readDateTimeOffset(TokenReader r, short scale) throws IOException {
        byte[] b = readByteLen(r);
        if (b == null) {
            return null;
        }
        // n is the time's byte count: the payload minus 3 date bytes and 2 offset bytes.
        int n = b.length - 5;
        LocalDateTime utc = LocalDateTime.of(BASE_0001.plusDays(unsigned(b, n, 3)), time(b, 0, n, scale));
        // The 2-byte offset is cast to short to restore its sign, so wire bytes 4C FF (0xFF4C)
        // give -180 minutes, an offset of -03:00.
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(60 * (short) unsigned(b, n + 3, 2));
        // The stored date and time are UTC, so they are placed at UTC first and then moved to the
        // offset, which keeps the instant.
        return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset);
    }

    /**
     * SQL_VARIANT: the total length (0 for NULL), the base type, its properties, then the value
     * without the type's length prefix.
     */
    public static Object readVariant(TokenReader r) throws Exception {
        int length = r.readInt();
        if (length == 0) {
            return null;
        }
        TypeInfo type = new TypeInfo();
        type.type = (byte) r.readUnsignedByte();
        int propBytes = r.readUnsignedByte();
        byte[] props = r.readBytes(propBytes);
        // length counts the type byte, the property-count byte, the properties and the data, so
        // the data is whatever remains after those 2 + propBytes bytes.
        byte[] data = r.readBytes(length - 2 - propBytes);
        TokenOutputStream value = new TokenOutputStream();
        // Two property bytes are taken as precision and scale, one as a time type's scale, and
        // seven as a 2-byte maximum length followed by a 5-byte collation.
        if (propBytes == 2 && props.length == 2) {
            type.precision = (short) (props[0] & 0xFF);
            type.scale = (short) (props[1] & 0xFF);
        } else if (propBytes == 1) {
            type.scale = props[0];
        } else if (propBytes == 7) {
            // The five collation bytes are placed at the low end of a big-endian long, the layout
            // that writeVariant produces.
            type.collation = CollationFactory.fromValue(ByteBuffer.wrap(new byte[]{0, 0, 0, props[2], props[3], props[4], props[5], props[6]}).getLong());
        }
        // Inside a variant the data has no length prefix, so the prefix the type's own reader
        // expects is put back: two bytes for the long string and binary types, one byte for the
        // N-form types, and none for fixed types.
        switch (type.type) {
        case TokenCodec.TYPE_BIGVARBINARY:
        case TokenCodec.TYPE_BIGBINARY:
        case TokenCodec.TYPE_BIGVARCHAR:
        case TokenCodec.TYPE_BIGCHAR:
        case TokenCodec.TYPE_NVARCHAR:
        case TokenCodec.TYPE_NCHAR:
            value.writeShort(data.length);
            break;
        case TokenCodec.TYPE_GUID:
        case TokenCodec.TYPE_DECIMALN:
        case TokenCodec.TYPE_NUMERICN:
        case TokenCodec.TYPE_DATEN:
        case TokenCodec.TYPE_TIMEN:
        case TokenCodec.TYPE_DATETIME2N:
        case TokenCodec.TYPE_DATETIMEOFFSETN:
            value.write(data.length);
            break;
        default:
            break;
        }
        value.write(data);
        // The rebuilt bytes are decoded by TokenCodec.readValueData as TDS 7.4 with the recovered
        // collation, precision and scale.
        return TokenCodec.readValueData(new ByteStringDecoder(value.toByteArray()), TokenCodec.TDS_VERSION_74, type.type,
                type.collation, 0, type.precision, type.scale);
    }

    // helpers

    private static byte[] readByteLen(TokenReader r) throws IOException {
        // A zero length byte is NULL, so in these types an empty value cannot be told apart from
        // NULL.
        int length = r.readUnsignedByte();
        return length == 0 ? null : r.readBytes(length);
    }

    private static String utf16(byte[] bytes) {
        return new String(bytes, Charsets.UTF_16LE);
    }

    private static Object fixedInt(byte[] b) {
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        switch (b.length) {
        // One byte is TINYINT, which is unsigned, so it is masked before widening to Short; any
        // length other than 1, 2 or 4 is read as a long.
        case 1: return (short) (b[0] & 0xFF);
        case 2: return le.getShort();
        case 4: return le.getInt();
        default: return le.getLong();
        }
    }

    private static long unsigned(byte[] b, int offset, int length) {
        long value = 0;
        // Bytes are folded from the last to the first, so the first byte ends up least
        // significant: 01 02 03 gives 0x030201.
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (b[offset + i] & 0xFF);
        }
        return value;
    }

    private static LocalTime time(byte[] b, int offset, int length, short scale) {
        long units = unsigned(b, offset, length);
        // Each unit is 10^(9-scale) nanoseconds, so at scale 7 one unit is 100 ns and 10,000,000
        // units make one second.
        return LocalTime.ofNanoOfDay(units * BigInteger.TEN.pow(9 - scale).longValue());
    }
}
