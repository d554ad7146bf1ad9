/*
 * Encodes Java values into TDS wire form on a TokenOutputStream, one static writer per type, each
 * producing the bytes the matching ValueReaders method consumes. Nullable forms write the type's
 * NULL marker and return early: a zero length byte, 0xFFFF for 2-byte lengths, or an all-ones
 * 8-byte length for PLP. isMax decides whether the long string and binary types take the PLP form.
 * Before encoding, the private to* helpers coerce a Number, Boolean, String, byte array or date
 * value into the number, bytes or LocalDateTime a writer needs, and they throw on text that does
 * not parse.
 */
package GaldeTor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * Writes the values of the TDS data types (MS-TDS 2.2.5.5), the mirror of ValueReaders: a null
 * value is written as the type's NULL. Values are converted from the Java types a JDBC driver
 * returns (numbers, strings, byte arrays, java.util.Date and java.time values).
 */
public class ValueWriter {
    /**
     * DATETIME and SMALLDATETIME days are counted from here, and LocalTime values are placed on
     * this date.
     */
    private static final LocalDateTime BASE_1900 = LocalDateTime.of(1900, 1, 1, 0, 0);

    /**
     * Day-count base for DATE, DATETIME2 and DATETIMEOFFSET.
     */
    private static final LocalDate BASE_0001 = LocalDate.of(1, 1, 1);

    // primitives

    public static void writeUnsignedInt(TokenOutputStream out, long value) {
        // The long is cut to its low 32 bits, so values up to 0xFFFFFFFF keep their bit pattern.
        out.writeInt((int) value);
    }

    public static void writeUnsignedShort(TokenOutputStream out, int value) {
        out.writeShort(value);
    }

    public static void writeBytes(TokenOutputStream out, byte[] data) {
        out.write(data);
    }

    public static void writeByte(TokenOutputStream out, byte value) {
        out.write(value);
    }

    /** US_VARCHAR: a 2-byte count of characters, then UTF-16LE; null is empty. */
    public static void writeUsVarChar(TokenOutputStream out, String value) {
        byte[] bytes = TokenOutputStream.encode(value, Charsets.UTF_16LE);
        // The prefix counts UTF-16 code units, so the byte length is halved: 10 bytes give 5.
        out.writeShort(bytes.length / 2);
        out.write(bytes);
    }

    /** B_VARCHAR: a byte count of characters, then UTF-16LE; null is empty. */
    public static void writeBVarChar(TokenOutputStream out, String value) {
        byte[] bytes = TokenOutputStream.encode(value, Charsets.UTF_16LE);
        // The count goes into a single byte, so only texts of up to 255 code units fit this form.
        out.write(bytes.length / 2);
        out.write(bytes);
    }

    public static void writeBVarByte(TokenOutputStream out, byte[] value) {
        // NULL and an empty array both give a zero length.
        out.write(value == null ? 0 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    // one writer per type

    public static void writeBigVarBinary(TokenOutputStream out, long tdsVersion, int length, short precision, short scale, Object value) {
        // isMax selects the PLP form for MAX columns; non-byte values are stored by toBytes as
        // UTF-16LE text.
        writeShortLen(out, isMax(tdsVersion, length), value == null ? null : toBytes(value));
    }

    public static void writeBigVarChar(TokenOutputStream out, long tdsVersion, CharsetCodec collation, int length, short precision, short scale, Object value) {
        // The text is encoded with the column collation, the same codec readBigVarChar decodes
        // with.
        writeShortLen(out, isMax(tdsVersion, length), value == null ? null : collation.encode(value.toString()));
    }

    public static void writeBigBinary(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeShortLen(out, false, value == null ? null : toBytes(value));
    }

    public static void writeBigChar(TokenOutputStream out, CharsetCodec collation, int length, short precision, short scale, Object value) {
        writeShortLen(out, false, value == null ? null : collation.encode(value.toString()));
    }

    public static void writeNVarChar(TokenOutputStream out, long tdsVersion, int length, short precision, short scale, Object value) {
        writeShortLen(out, isMax(tdsVersion, length), value == null ? null : value.toString().getBytes(Charsets.UTF_16LE));
    }

    public static void writeNChar(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeShortLen(out, false, value == null ? null : value.toString().getBytes(Charsets.UTF_16LE));
    }

    /** UDT values (TDS 7.2 and later) are partially length-prefixed. */
    public static void writeUdt(TokenOutputStream out, int length, short precision, short scale, Object value) {
        // The PLP form is always used here, whatever the length.
        writeShortLen(out, true, value == null ? null : toBytes(value));
    }

    public static void writeXml(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeShortLen(out, true, value == null ? null : value.toString().getBytes(Charsets.UTF_16LE));
    }

    /**
     * The NULL type has no value bytes, so nothing is written.
     */
    public static void writeNull(TokenOutputStream out, Object value) {
    }

    /** IMAGE, TEXT and NTEXT (after the text pointer): a 4-byte length; NULL is an empty text pointer. */
    public static void writeImage(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeLongLen(out, value == null ? null : toBytes(value));
    }

    public static void writeText(TokenOutputStream out, CharsetCodec collation, int length, short precision, short scale, Object value) {
        // TEXT goes through the collation's encoder, while NTEXT always uses UTF-16LE.
        writeLongLen(out, value == null ? null : collation.encode(value.toString()));
    }

    public static void writeNText(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeLongLen(out, value == null ? null : value.toString().getBytes(Charsets.UTF_16LE));
    }

    /** A GUID: the first three groups little-endian, the rest in order. */
    public static void writeGuid(TokenOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // Text is parsed with UUID.fromString, which throws IllegalArgumentException on a
        // malformed value.
        UUID uuid = value instanceof UUID ? (UUID) value : UUID.fromString(value.toString());
        long high = uuid.getMostSignificantBits();
        out.write(16);
        // The most significant 64 bits are split into the 4-, 2- and 2-byte groups that readGuid
        // reassembles little-endian.
        out.writeInt((int) (high >>> 32));
        out.writeShort((int) (high >>> 16));
        out.writeShort((int) high);
        // The low 64 bits are written big-endian by ByteBuffer's default order, matching readGuid.
        out.write(ByteBuffer.allocate(8).putLong(uuid.getLeastSignificantBits()).array());
    }

    public static void writeVarBinary(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeByteLen(out, value == null ? null : toBytes(value));
    }

    public static void writeBinary(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeVarBinary(out, length, precision, scale, value);
    }

    public static void writeVarChar(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeByteLen(out, value == null ? null : CollationFactory.DEFAULT.encode(value.toString()));
    }

    public static void writeChar(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeVarChar(out, length, precision, scale, value);
    }

    public static void writeIntN(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // The column length is both the length byte and the value width; writeLittleEndian keeps
        // only that many low bytes, so 300 (0x12C) at length 1 is written as 0x2C.
        out.write(length);
        writeLittleEndian(out, toNumber(value).longValue(), length);
    }

    public static void writeInt1(TokenOutputStream out, Object value) {
        writeLittleEndian(out, toNumber(value).longValue(), 1);
    }

    public static void writeBit(TokenOutputStream out, Object value) {
        // Any nonzero number, or true, is written as 1.
        out.write(toNumber(value).intValue() != 0 ? 1 : 0);
    }

    public static void writeBitN(TokenOutputStream out, int length, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // BITN always writes length 1 and then the bit.
        out.write(1);
        writeBit(out, value);
    }

    public static void writeInt2(TokenOutputStream out, Object value) {
        writeLittleEndian(out, toNumber(value).longValue(), 2);
    }

    public static void writeInt4(TokenOutputStream out, Object value) {
        writeLittleEndian(out, toNumber(value).longValue(), 4);
    }

    public static void writeInt8(TokenOutputStream out, Object value) {
        writeLittleEndian(out, toNumber(value).longValue(), 8);
    }

    public static void writeReal(TokenOutputStream out, Object value) {
        out.writeInt(Float.floatToIntBits(toNumber(value).floatValue()));
    }

    public static void writeFloat(TokenOutputStream out, Object value) {
        out.writeLong(Double.doubleToLongBits(toNumber(value).doubleValue()));
    }

    public static void writeFloatN(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(length);
        // Length 4 writes REAL and any other length an 8-byte FLOAT, as readFloatN expects.
        if (length == 4) {
            writeReal(out, value);
        } else {
            writeFloat(out, value);
        }
    }

    /** MONEY: the high 4 bytes, then the low 4 bytes, of ten-thousandths. */
    public static void writeMoney(TokenOutputStream out, Object value) {
        // The value is rounded half-up to four places and scaled to ten-thousandths, so 1.23456
        // becomes 12346, which is written high half first, then low half.
        long units = toDecimal(value).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValue();
        out.writeInt((int) (units >>> 32));
        out.writeInt((int) units);
    }

    public static void writeSmallMoney(TokenOutputStream out, Object value) {
        // SMALLMONEY fits in one int; intValue keeps only the low 32 bits of a larger amount.
        out.writeInt(toDecimal(value).setScale(4, RoundingMode.HALF_UP).unscaledValue().intValue());
    }

    public static void writeMoneyN(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(length);
        if (length == 4) {
            writeSmallMoney(out, value);
        } else {
            writeMoney(out, value);
        }
    }

    /** DECIMAL and NUMERIC: a sign byte (1 positive), then the unscaled magnitude little-endian. */
    public static void writeDecimalN(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // The value is first rounded half-up to the column scale, so 1.005 at scale 2 becomes 101
        // unscaled.
        BigInteger unscaled = toDecimal(value).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
        out.write(length);
        // Sign byte 0 is negative and 1 otherwise, matching readDecimalN, which treats only 1 as
        // positive.
        out.write(unscaled.signum() < 0 ? 0 : 1);
        // toByteArray is big-endian and may start with a zero sign byte, so the loop walks it from
        // the end.
        byte[] magnitude = unscaled.abs().toByteArray();
        for (int i = 0; i < length - 1; i++) {
            // Bytes are written least significant first and zero-padded to length - 1 bytes;
            // 123.45 at scale 2 and length 5 gives 05 01 39 30 00 00.
            out.write(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
        }
    }

    public static void writeDecimal(TokenOutputStream out, int length, short precision, short scale, Object value) {
        writeDecimalN(out, length, precision, scale, value);
    }

    /** DATETIME: days since 1900-01-01, then 1/300 seconds since midnight. */
    public static void writeDateTime(TokenOutputStream out, Object value) {
        LocalDateTime time = toDateTime(value);
        // Days are negative for dates before the base, and the count is cut to an int.
        out.writeInt((int) ChronoUnit.DAYS.between(BASE_1900.toLocalDate(), time.toLocalDate()));
        // Milliseconds become 1/300 s ticks rounded to nearest: 3 ms gives 1 tick, 7 ms gives 2
        // and 1000 ms gives 300; sub-millisecond digits are dropped first.
        out.writeInt((int) ((time.toLocalTime().toNanoOfDay() / 1000000L * 3 + 5) / 10));
    }

    /** SMALLDATETIME: days since 1900-01-01, then minutes since midnight. */
    public static void writeSmallDateTime(TokenOutputStream out, Object value) {
        LocalDateTime time = toDateTime(value);
        out.writeShort((int) ChronoUnit.DAYS.between(BASE_1900.toLocalDate(), time.toLocalDate()));
        // Seconds are dropped, not rounded, so 10:30:59 is written as 630 minutes.
        out.writeShort(time.getHour() * 60 + time.getMinute());
    }

    public static void writeDateTimeN(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(length);
        // Length 4 selects SMALLDATETIME and anything else DATETIME, mirroring readDateTimeN.
        if (length == 4) {
            writeSmallDateTime(out, value);
        } else {
            writeDateTime(out, value);
        }
    }

    public static void writeDate(TokenOutputStream out, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        out.write(3);
        // Three little-endian bytes hold the day count; any time of day in the value is not
        // written.
        writeLittleEndian(out, ChronoUnit.DAYS.between(BASE_0001, toDateTime(value).toLocalDate()), 3);
    }

    public static void writeTime(TokenOutputStream out, int length, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // The byte width comes from TokenCodec.TIME_LENGTHS indexed by scale, so scale has to be a
        // valid index into that array.
        int timeLength = TokenCodec.TIME_LENGTHS[scale];
        out.write(timeLength);
        writeTimeUnits(out, toDateTime(value).toLocalTime(), scale, timeLength);
    }

    public static void writeDateTime2(TokenOutputStream out, int length, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        LocalDateTime time = toDateTime(value);
        int timeLength = TokenCodec.TIME_LENGTHS[scale];
        // The payload is the time bytes followed by three day bytes, the order readDateTime2
        // reads.
        out.write(timeLength + 3);
        writeTimeUnits(out, time.toLocalTime(), scale, timeLength);
        writeLittleEndian(out, ChronoUnit.DAYS.between(BASE_0001, time.toLocalDate()), 3);
    }

    /** DATETIMEOFFSET: the UTC date and time, then the offset in minutes. */
    public static void writeDateTimeOffset(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            out.write(0);
            return;
        }
        // A value without an offset is given the JVM default zone's offset at that moment.
        OffsetDateTime time = value instanceof OffsetDateTime ? (OffsetDateTime) value : toDateTime(value).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        // Date and time are written in UTC and the offset is kept separately, so 10:00+02:00 is
        // stored as 08:00 with offset 120.
        LocalDateTime utc = time.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        int timeLength = TokenCodec.TIME_LENGTHS[scale];
        out.write(timeLength + 5);
        writeTimeUnits(out, utc.toLocalTime(), scale, timeLength);
        writeLittleEndian(out, ChronoUnit.DAYS.between(BASE_0001, utc.toLocalDate()), 3);
        // Integer division to whole minutes drops any seconds in the offset.
        out.writeShort(time.getOffset().getTotalSeconds() / 60);
    }

    /**
     * SQL_VARIANT: the total length, the base type and its properties, then the value without
     * its length prefix. Numbers, booleans and byte arrays keep their type; anything else is
     * NVARCHAR.
     */
    public static void writeVariant(TokenOutputStream out, int length, short precision, short scale, Object value) {
        if (value == null) {
            // A zero total length is the variant's NULL.
            out.writeInt(0);
            return;
        }
        TokenOutputStream body = new TokenOutputStream();
        // Small integer types are widened to INT4 and Float to FLT8; each base type byte is
        // followed by its property count, which is zero for these types.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            body.write(TokenCodec.TYPE_INT4);
            body.write(0);
            writeInt4(body, value);
        } else if (value instanceof Long) {
            body.write(TokenCodec.TYPE_INT8);
            body.write(0);
            writeInt8(body, value);
        } else if (value instanceof Double || value instanceof Float) {
            body.write(TokenCodec.TYPE_FLT8);
            body.write(0);
            writeFloat(body, value);
        } else if (value instanceof Boolean) {
            body.write(TokenCodec.TYPE_BIT);
            body.write(0);
            writeBit(body, value);
        } else if (value instanceof byte[]) {
            body.write(TokenCodec.TYPE_BIGVARBINARY);
            body.write(2);
            // VARBINARY's two property bytes hold the maximum length 8000.
            body.writeShort(8000);
            body.write((byte[]) value);
        } else {
            body.write(TokenCodec.TYPE_NVARCHAR);
            body.write(7);
            // NVARCHAR carries seven property bytes: a 2-byte maximum length, then five collation
            // bytes.
            body.writeShort(8000);
            long collation = CollationFactory.DEFAULT.getRawValue();
            // The low 40 bits of the raw collation are written big-endian, as four bytes from the
            // shifted int and then the lowest byte, the order readVariant reassembles.
            body.writeIntBigEndian((int) (collation >>> 8));
            body.write((int) collation);
            body.write(value.toString().getBytes(Charsets.UTF_16LE));
        }
        // The total is the body size, covering the type byte, property count, properties and
        // value, which readVariant subtracts back out.
        out.writeInt(body.size());
        out.write(body.toByteArray());
    }

    // helpers

    private static boolean isMax(long tdsVersion, int length) {
        // MAX is signalled by 0xFFFF or -1, and PLP is used only from TDS 7.2 on; older versions
        // keep the 2-byte form.
        return (length == 0xFFFF || length == -1) && tdsVersion >= TokenCodec.TDS_VERSION_72;
    }

    /** A 2-byte length (0xFFFF for NULL), or the partially length-prefixed form of the MAX types. */
    private static void writeShortLen(TokenOutputStream out, boolean plp, byte[] data) {
        if (plp) {
            if (data == null) {
                out.writeLong(-1L);
                return;
            }
            // PLP writes the total length, then the whole value as one chunk, then a zero
            // terminator.
            out.writeLong(data.length);
            // An empty value writes no chunk, because a zero-length chunk would itself end the
            // value and leave the terminator unread.
            if (data.length > 0) {
                out.writeInt(data.length);
                out.write(data);
            }
            out.writeInt(0);
        } else if (data == null) {
            out.writeShort(0xFFFF);
        } else {
            // 0xFFFF is reserved for NULL, so data is truncated to 0xFFFE bytes.
            out.writeShort(Math.min(data.length, 0xFFFE));
            out.write(data, 0, Math.min(data.length, 0xFFFE));
        }
    }

    private static void writeLongLen(TokenOutputStream out, byte[] data) {
        if (data == null) {
            // NULL is a single zero byte, not a 4-byte length.
            out.write(0);
            return;
        }
        out.writeInt(data.length);
        out.write(data);
    }

    private static void writeByteLen(TokenOutputStream out, byte[] data) {
        // The length byte caps data at 255 bytes, and an empty array writes length 0, which the
        // readers take as NULL.
        out.write(data == null ? 0 : Math.min(data.length, 255));
        if (data != null) {
            out.write(data, 0, Math.min(data.length, 255));
        }
    }

    private static void writeLittleEndian(TokenOutputStream out, long value, int length) {
        for (int i = 0; i < length; i++) {
            // Bytes go least significant first and only the low length bytes are kept: 0x030201 at
            // length 3 gives 01 02 03.
            out.write((int) (value >>> (8 * i)));
        }
    }

    private static void writeTimeUnits(TokenOutputStream out, LocalTime time, short scale, int length) {
        // Nanoseconds are divided down to 10^(9-scale) units, truncating; at scale 3, half a
        // second past noon gives 43,200,500 units.
        writeLittleEndian(out, time.toNanoOfDay() / BigInteger.TEN.pow(9 - scale).longValue(), length);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        // Any other value is parsed as a BigDecimal from its trimmed text, so bad text throws
        // NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    private static BigDecimal toDecimal(Object value) {
        Number n = toNumber(value);
        // Doubles and floats go through BigDecimal.valueOf, which uses their shortest decimal
        // text, so 0.1 stays 0.1; other numbers are parsed from toString.
        return n instanceof BigDecimal ? (BigDecimal) n : n instanceof Double || n instanceof Float
                ? BigDecimal.valueOf(n.doubleValue()) : new BigDecimal(n.toString());
    }

    private static byte[] toBytes(Object value) {
        // Non-byte values become UTF-16LE text bytes.
        return value instanceof byte[] ? (byte[]) value : value.toString().getBytes(Charsets.UTF_16LE);
    }

    private static LocalDateTime toDateTime(Object value) {
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof LocalTime) {
            return ((LocalTime) value).atDate(BASE_1900.toLocalDate());
        }
        if (value instanceof OffsetDateTime) {
            // The offset is dropped and the local wall time is kept.
            return ((OffsetDateTime) value).toLocalDateTime();
        }
        // The java.sql subclasses are tested before java.util.Date, which would otherwise catch
        // them all.
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        if (value instanceof java.sql.Time) {
            return ((java.sql.Time) value).toLocalTime().atDate(BASE_1900.toLocalDate());
        }
        if (value instanceof java.util.Date) {
            return LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault());
        }
        // Remaining values are parsed as ISO text after trimming, with a space turned into 'T' so
        // that the JDBC timestamp text form parses.
        return LocalDateTime.parse(value.toString().trim().replace(' ', 'T'));
    }
}
