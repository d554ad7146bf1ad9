/*
 * Encodes and decodes TDS wire data: packet headers, the PRELOGIN and LOGIN7 messages,
 * ALL_HEADERS, RPC and transaction manager requests, and the tokens of a tabular result stream
 * such as INFO, ERROR, ENVCHANGE, LOGINACK, DONE, column metadata, rows and return values. The
 * writers build each length-prefixed token body in a temporary TokenOutputStream first, so its
 * byte count can be written ahead of it, then copy it to the caller's stream. The readers walk a
 * ByteStringDecoder or TokenReader field by field. Many methods take the negotiated TDS version
 * and change field widths at 7.2 (four-byte user types and line numbers, eight-byte row counts,
 * ALL_HEADERS, PLP values), and again at 7.3A and 7.4 for table-valued parameters, routing and
 * crypto metadata. No state is kept between calls, but a packet header must be parsed before its
 * payload, and COLMETADATA before rows, because the ColumnMetadata it yields drives value
 * decoding.
 */
package GaldeTor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TokenCodec
{
    /**
     * Size of the packet header that parsePacket reads and both packet builders write: type,
     * status, a two-byte big-endian total length that counts the header itself, a two-byte SPID,
     * the packet id and a window byte. A 100-byte payload therefore gets a length field of 108.
     */
    public static final short PACKET_HEADER_SIZE = 8;
    /**
     * Version values as parseLogin7 reads them with readIntBigEndian. The code compares them with
     * >= and >, which works because they rise in the declared order, from 112 up to 67108980. For
     * example, a session at TDS_VERSION_73B passes the 7.2 and 7.3A checks but fails the 7.4 ones.
     */
    public static final long TDS_VERSION_70 = 112L;
    public static final long TDS_VERSION_71 = 113L;
    public static final long TDS_VERSION_71_REV1 = 16777329L;
    public static final long TDS_VERSION_72 = 33556850L;
    public static final long TDS_VERSION_73A = 50334323L;
    public static final long TDS_VERSION_73B = 50334579L;
    public static final long TDS_VERSION_74 = 67108980L;

    // token types
    public static final byte TOKEN_ALTMETADATA = ((byte) 0x88);
    public static final byte TOKEN_ALTROW = ((byte) 0xd3);
    public static final byte TOKEN_COLINFO = ((byte) 0xa5);
    public static final byte TOKEN_COLMETADATA = ((byte) 0x81);
    public static final byte TOKEN_DONE = ((byte) 0xfd);
    public static final byte TOKEN_DONEINPROC = ((byte) 0xff);
    public static final byte TOKEN_DONEPROC = ((byte) 0xfe);
    public static final byte TOKEN_ENVCHANGE = ((byte) 0xe3);
    public static final byte TOKEN_ERROR = ((byte) 0xaa);
    public static final byte TOKEN_FEATUREEXTACK = ((byte) 0xae);
    public static final byte TOKEN_FEDAUTHINFO = ((byte) 0xee);
    public static final byte TOKEN_INFO = ((byte) 0xab);
    public static final byte TOKEN_LOGINACK = ((byte) 0xad);
    public static final byte TOKEN_NBCROW = ((byte) 0xd2);
    public static final byte TOKEN_OFFSET = ((byte) 0x78);
    public static final byte TOKEN_ORDER = ((byte) 0xa9);
    public static final byte TOKEN_RETURNSTATUS = ((byte) 0x79);
    public static final byte TOKEN_RETURNVALUE = ((byte) 0xac);
    public static final byte TOKEN_ROW = ((byte) 0xd1);
    public static final byte TOKEN_SESSIONSTATE = ((byte) 0xe4);
    public static final byte TOKEN_SSPI = ((byte) 0xed);
    public static final byte TOKEN_TABNAME = ((byte) 0xa4);

    /**
     * ENVCHANGE type 1. parseEnvChange reads it as a new and an old B_VARCHAR, the same way it
     * reads language, charset and packet size.
     */
    public static final byte ENV_DATABASE = 0x01;
    public static final byte FLAG_OFF = 0x00;
    public static final byte FLAG_ON = 0x01;
    public static final byte FLAG_SET = 0x01;

    // ENVCHANGE types
    public static final byte ENV_LANGUAGE = 0x02;
    public static final byte ENV_CHARSET = 0x03;
    public static final byte ENV_PACKET_SIZE = 0x04;
    public static final byte ENV_SORT_LOCALE = 0x05;
    public static final byte ENV_SORT_FLAGS = 0x06;
    public static final byte ENV_SQL_COLLATION = 0x07;
    public static final byte ENV_BEGIN_TRANSACTION = 0x08;
    public static final byte ENV_COMMIT_TRANSACTION = 0x09;
    public static final byte ENV_ROLLBACK_TRANSACTION = 0x0a;
    public static final byte ENV_ENLIST_DTC = 0x0b;
    public static final byte ENV_DEFECT_TRANSACTION = 0x0c;
    public static final byte ENV_LOG_SHIPPING = 0x0d;
    /**
     * There is no 0x0e entry. parseEnvChange handles the transaction kinds 0x08 to 0x13 only from
     * 7.2 on, and ENV_ROUTING only from 7.4 on.
     */
    public static final byte ENV_PROMOTE_TRANSACTION = 0x0f;
    public static final byte ENV_TRANSACTION_MANAGER_ADDRESS = 0x10;
    public static final byte ENV_TRANSACTION_ENDED = 0x11;
    public static final byte ENV_RESET_ACK = 0x12;
    public static final byte ENV_USER_INSTANCE = 0x13;
    public static final byte ENV_ROUTING = 0x14;

    // PRELOGIN option tokens
    public static final byte PRELOGIN_VERSION = 0x00;
    public static final byte PRELOGIN_ENCRYPTION = 0x01;
    public static final byte PRELOGIN_INSTANCE = 0x02;
    public static final byte PRELOGIN_THREAD_ID = 0x03;
    public static final byte PRELOGIN_MARS = 0x04;
    public static final byte PRELOGIN_TRACE_ID = 0x05;
    public static final byte PRELOGIN_FED_AUTH_REQUIRED = 0x06;
    public static final byte PRELOGIN_NONCE = 0x07;
    /**
     * -1 is the signed view of 0xFF. parsePrelogin casts the unsigned option byte back to byte
     * before comparing it with this value, and writePrelogin writes it after the last option
     * header.
     */
    public static final byte PRELOGIN_TERMINATOR = -1;

    // PRELOGIN encryption values
    public static final byte ENCRYPT_OFF = 0x00;
    public static final byte ENCRYPT_ON = 0x01;
    public static final byte ENCRYPT_NOT_SUPPORTED = 0x02;
    /**
     * writePrelogin always sends ENCRYPT_NOT_SUPPORTED. parsePrelogin stores whatever value the
     * peer sends in data.encryption without checking it against these constants.
     */
    public static final byte ENCRYPT_REQUIRED = 0x03;

    // packet types
    public static final short PACKET_TYPE_NONE = (short) 0x0000;
    public static final short PACKET_SQL_BATCH = (short) 0x0001;
    public static final short PACKET_PRE_TDS7_LOGIN = (short) 0x0002;
    public static final short PACKET_RPC = (short) 0x0003;
    public static final short PACKET_TABULAR_RESULT = (short) 0x0004;
    public static final short PACKET_ATTENTION = (short) 0x0006;
    public static final short PACKET_BULK_LOAD = (short) 0x0007;
    public static final short PACKET_TRANSACTION_MANAGER = (short) 0x000e;
    public static final short PACKET_LOGIN7 = (short) 0x0010;
    public static final short PACKET_SSPI = (short) 0x0011;
    public static final short PACKET_PRELOGIN = (short) 0x0012;

    // packet status
    public static final short STATUS_NORMAL = (short) 0x0000;
    /**
     * Bits of the header's status byte. STATUS_EOM marks the last packet of a message; the other
     * values are meant to be ORed with it.
     */
    public static final short STATUS_EOM = (short) 0x0001;
    public static final short STATUS_IGNORE = (short) 0x0002;
    public static final short STATUS_RESET_CONNECTION = (short) 0x0008;
    public static final short STATUS_RESET_CONNECTION_SKIP_TRAN = (short) 0x0010;

    // login option values
    public static final byte BYTE_ORDER_X86 = (byte) 0x00;
    public static final byte BYTE_ORDER_68000 = (byte) 0x01;

    public static final byte CHARSET_ASCII = (byte) 0x00;
    public static final byte CHARSET_EBCDIC = (byte) 0x01;

    public static final byte FLOAT_IEEE_754 = (byte) 0x00;
    public static final byte FLOAT_VAX = (byte) 0x01;
    public static final byte FLOAT_ND5000 = (byte) 0x02;

    public static final byte DUMP_LOAD_ON = (byte) 0x00;
    public static final byte DUMP_LOAD_OFF = (byte) 0x01;

    /**
     * USE_DB_ON, INIT_DB_FATAL and SET_LANG_ON occupy separate bits (0x20, 0x40 and 0x80) of one
     * flags byte, so they can be ORed together. For example, 0x20 | 0x40 | 0x80 = 0xE0 is the kind
     * of value passed as optionFlags1 to writeLogin7, which copies it unchanged.
     */
    public static final byte USE_DB_OFF = (byte) 0x00;
    public static final byte USE_DB_ON = (byte) 0x20;

    public static final byte INIT_DB_WARN = (byte) 0x00;
    public static final byte INIT_DB_FATAL = (byte) 0x40;

    public static final byte SET_LANG_OFF = (byte) 0x00;
    public static final byte SET_LANG_ON = (byte) 0x80;

    public static final byte INIT_LANG_WARN = (byte) 0x00;
    public static final byte INIT_LANG_FATAL = (byte) 0x01;

    public static final byte ODBC_OFF = (byte) 0x00;
    public static final byte ODBC_ON = (byte) 0x02;

    public static final byte USER_NORMAL = (byte) 0x00;
    public static final byte USER_SERVER = (byte) 0x01;
    public static final byte USER_REMOTE = (byte) 0x02;
    public static final byte USER_SQL_REPL = (byte) 0x03;

    public static final byte INTEGRATED_SECURITY_OFF = (byte) 0x00;
    public static final byte INTEGRATED_SECURITY_ON = (byte) 0x01;

    public static final byte SQL_TYPE_DEFAULT = (byte) 0x00;
    public static final byte SQL_TYPE_TSQL = (byte) 0x01;

    public static final byte OLEDB_OFF = (byte) 0x00;
    public static final byte OLEDB_ON = (byte) 0x01;

    public static final byte READ_ONLY_INTENT_OFF = (byte) 0x00;
    public static final byte READ_ONLY_INTENT_ON = (byte) 0x01;

    public static final byte CHANGE_PASSWORD_OFF = (byte) 0x00;
    public static final byte CHANGE_PASSWORD_ON = (byte) 0x01;

    public static final byte USER_INSTANCE_OFF = (byte) 0x00;
    public static final byte USER_INSTANCE_ON = (byte) 0x01;

    // DONE status flags
    public static final short DONE_MORE = (short) 0x01;
    /**
     * DONE status bits, combined into the status short of writeDone, writeDoneInProc and
     * writeDoneProc and returned as read by parseDone.
     */
    public static final short DONE_ERROR = (short) 0x02;
    public static final short DONE_IN_TRANSACTION = (short) 0x04;
    public static final short DONE_COUNT = (short) 0x10;
    public static final short DONE_ATTENTION = (short) 0x20;
    public static final short DONE_RPC_IN_BATCH = (short) 0x80;
    public static final short DONE_SERVER_ERROR = (short) 0x100;

    public static final byte TOKEN_ZERO = (byte) 0x00;
    public static final byte CODE_11 = (byte) 0x0B;
    public static final byte CODE_12 = (byte) 0x0C;
    public static final byte CODE_13 = (byte) 0x0D;
    public static final byte CODE_14 = (byte) 0x0E;
    public static final byte CODE_15 = (byte) 0x0F;
    public static final byte CODE_16 = (byte) 0x10;
    public static final byte CODE_17 = (byte) 0x11;
    public static final byte CODE_18 = (byte) 0x12;
    public static final byte CODE_20 = (byte) 0x14;
    public static final byte CODE_21 = (byte) 0x15;

    // data types
    public static final byte TYPE_NULL = (byte) 0x1F;
    /**
     * From TYPE_NULL to TYPE_INT8 (including TYPE_DATETIME4 and TYPE_MONEY4) the types have a
     * fixed size. parseTypeInfo reads nothing after their type byte, and writeTypeInfoFields
     * writes only the byte.
     */
    public static final byte TYPE_INT1 = (byte) 0x30;
    public static final byte TYPE_BIT = (byte) 0x32;
    public static final byte TYPE_INT2 = (byte) 0x34;
    public static final byte TYPE_INT4 = (byte) 0x38;
    public static final byte TYPE_DATETIME4 = (byte) 0x3A;
    public static final byte TYPE_FLT4 = (byte) 0x3B;
    public static final byte TYPE_MONEY = (byte) 0x3C;
    public static final byte TYPE_DATETIME = (byte) 0x3D;
    public static final byte TYPE_FLT8 = (byte) 0x3E;
    public static final byte TYPE_MONEY4 = (byte) 0x7A;
    public static final byte TYPE_INT8 = (byte) 0x7F;
    public static final byte TYPE_GUID = (byte) 0x24;
    public static final byte TYPE_INTN = (byte) 0x26;
    public static final byte TYPE_DECIMAL = (byte) 0x37;
    public static final byte TYPE_NUMERIC = (byte) 0x3F;
    public static final byte TYPE_BITN = (byte) 0x68;
    public static final byte TYPE_DECIMALN = (byte) 0x6A;
    public static final byte TYPE_NUMERICN = (byte) 0x6C;
    public static final byte TYPE_FLTN = (byte) 0x6D;
    public static final byte TYPE_MONEYN = (byte) 0x6E;
    public static final byte TYPE_DATETIMN = (byte) 0x6F;
    public static final byte TYPE_DATEN = (byte) 0x28;
    public static final byte TYPE_TIMEN = (byte) 0x29;
    public static final byte TYPE_DATETIME2N = (byte) 0x2A;
    public static final byte TYPE_DATETIMEOFFSETN = (byte) 0x2B;
    public static final byte TYPE_CHAR = (byte) 0x2F;
    public static final byte TYPE_VARCHAR = (byte) 0x27;
    public static final byte TYPE_BINARY = (byte) 0x2D;
    public static final byte TYPE_VARBINARY = (byte) 0x25;
    public static final byte TYPE_BIGVARBINARY = (byte) 0xA5;
    public static final byte TYPE_BIGVARCHAR = (byte) 0xA7;
    public static final byte TYPE_BIGBINARY = (byte) 0xAD;
    public static final byte TYPE_BIGCHAR = (byte) 0xAF;
    public static final byte TYPE_NVARCHAR = (byte) 0xE7;
    public static final byte TYPE_NCHAR = (byte) 0xEF;
    public static final byte TYPE_XML = (byte) 0xF1;
    public static final byte TYPE_UDT = (byte) 0xF0;
    public static final byte TYPE_TEXT = (byte) 0x23;
    public static final byte TYPE_IMAGE = (byte) 0x22;
    public static final byte TYPE_NTEXT = (byte) 0x63;
    public static final byte TYPE_SSVARIANT = (byte) 0x62;

    // column flags
    public static final short COLUMN_NULLABLE = (short) 0x01;
    /**
     * Bits of the two-byte column flags that writeColumnFields and writeReturnValue write and that
     * parseColMetadata returns in each ColumnMetadata.
     */
    public static final short COLUMN_CASE_SENSITIVE = (short) 0x02;
    public static final short COLUMN_UPDATEABLE = (short) 0x04;
    public static final short COLUMN_UPDATEABLE_UNKNOWN = (short) 0x08;
    public static final short COLUMN_IDENTITY = (short) 0x10;
    public static final short COLUMN_COMPUTED = (short) 0x20;
    public static final short COLUMN_RESERVED_ODBC = (short) 0xc0;
    public static final short COLUMN_FIXED_LEN_CLR_TYPE = (short) 0x0100;

    public static final byte LEN_4 = 4;
    public static final byte LEN_8 = 8;
    public static final byte LEN_16 = 16;
    public static final byte LEN_32 = 32;
    /**
     * These length prefixes are made of all 0xFF bytes. The four-byte form has the int value -1,
     * which readColumnValue tests to detect a null large object value.
     */
    public static final byte[] NULL_LENGTH_2 = {(byte) 0xff, (byte) 0xff};
    public static final byte[] NULL_LENGTH_4 = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    public static final int NULL_INT = -1;
    public static final byte ZERO_BYTE = (byte) 0x00;
    public static final int ZERO_INT = 0x00000000;
    public static final byte[] NULL_LENGTH_8 = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * parseRpcRequest compares the first two bytes of the procedure field with this pair. On a
     * match, a two-byte procedure id such as PROC_EXECUTE_SQL (10) follows instead of a procedure
     * name.
     */
    public static final byte[] PARTIAL_NULL_MARKER = {(byte) 0xff, (byte) 0xff};

    // RPC procedure ids
    public static final short PROC_CURSOR = (short) 1;
    public static final short PROC_CURSOR_OPEN = (short) 2;
    public static final short PROC_CURSOR_PREPARE = (short) 3;
    public static final short PROC_CURSOR_EXECUTE = (short) 4;
    public static final short PROC_CURSOR_PREP_EXEC = (short) 5;
    public static final short PROC_CURSOR_UNPREPARE = (short) 6;
    public static final short PROC_CURSOR_FETCH = (short) 7;
    public static final short PROC_CURSOR_OPTION = (short) 8;
    public static final short PROC_CURSOR_CLOSE = (short) 9;
    public static final short PROC_EXECUTE_SQL = (short) 10;
    public static final short PROC_PREPARE = (short) 11;
    public static final short PROC_EXECUTE = (short) 12;
    public static final short PROC_PREP_EXEC = (short) 13;
    public static final short PROC_PREP_EXEC_RPC = (short) 14;
    public static final short PROC_UNPREPARE = (short) 15;

    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;

    // RPC option flags
    public static final short RPC_WITH_RECOMPILE = (short) 1;
    /**
     * Bits of the two-byte option field that parseRpcRequest stores in request.status. For
     * example, 0x03 means WITH_RECOMPILE plus NO_METADATA.
     */
    public static final short RPC_NO_METADATA = (short) 2;
    public static final short RPC_REUSE_METADATA = (short) 4;

    // RPC parameter status flags
    public static final short PARAM_BY_REF = (short) 1;
    /**
     * Bits of the status byte that parseRpcParameter stores in parameter.status for each
     * parameter.
     */
    public static final short PARAM_DEFAULT_VALUE = (short) 2;

    // value lengths indexed by scale
    public static final byte[] TIME_LENGTHS = {3, 3, 3, 4, 4, 5, 5, 5};
    /**
     * Each table has eight entries, for scales 0 to 7, and is read by getScaledLength. DATETIME2
     * is the TIME length plus 3 date bytes, and DATETIMEOFFSET adds 2 more, so scale 7 gives 5, 8
     * and 10 bytes.
     */
    public static final byte[] DATETIME2_LENGTHS = {6, 6, 6, 7, 7, 8, 8, 8};
    public static final byte[] DATETIMEOFFSET_LENGTHS = {8, 8, 8, 9, 9, 10, 10, 10};

    public static final int INT_CODE_1 = 1;
    public static final int INT_CODE_2 = 2;
    public static final int INT_CODE_3 = 3;
    public static final int INT_CODE_4 = 4;
    public static final int INT_CODE_5 = 5;
    public static final int INT_CODE_6 = 6;
    public static final int INT_CODE_7 = 7;
    public static final int INT_CODE_8 = 8;
    public static final int INT_CODE_9 = 9;
    public static final int INT_CODE_10 = 10;
    public static final int INT_CODE_11 = 11;
    public static final int INT_CODE_12 = 12;
    public static final int INT_CODE_13 = 13;
    public static final int INT_CODE_14 = 14;
    public static final int INT_CODE_15 = 15;

    // transaction manager request types
    public static final int TM_GET_DTC_ADDRESS = 0;
    /**
     * parseTransactionManagerRequest switches on these request types. Values 2, 3 and 4 have no
     * constant and reach its default branch, which throws.
     */
    public static final int TM_PROPAGATE_TRANSACTION = 1;
    public static final int TM_BEGIN_TRANSACTION = 5;
    public static final int TM_PROMOTE_TRANSACTION = 6;
    public static final int TM_COMMIT_TRANSACTION = 7;
    public static final int TM_ROLLBACK_TRANSACTION = 8;
    public static final int TM_SAVE_TRANSACTION = 9;

    /**
     * Type byte that parseRpcParameter looks for, from 7.3A on, to recognise a table-valued
     * parameter. parseTypeInfo has no case for it and would report it as an unknown type.
     */
    public static final byte TYPE_TVP = (byte) 0xF3;

    /**
     * Splits one raw packet into a PacketHeader and a payload. The payload is the bytes after the
     * 8-byte header, up to the length the header announces.
     */
    public static ParsedPacket parsePacket(byte[] inBuffer) throws TdsParseException
    {
        ByteStringDecoder reader = new ByteStringDecoder(inBuffer);
        try
        {
            // Type and status are read as unsigned bytes before the casts, so values above 0x7F
            // stay positive in the short fields.
            short type = (short) reader.readUnsignedByte();
            short status = (short) reader.readUnsignedByte();
            int length = reader.readUnsignedShortBigEndian();
            int spid = reader.readUnsignedShortBigEndian();
            short packetId = (short) reader.readUnsignedByte();
            byte window = (byte) reader.readUnsignedByte();

            // If the header announces more bytes than the buffer holds, the method returns null
            // instead of throwing. Bytes past the announced length are never read.
            if (length > inBuffer.length)
            {
                return null;
            }

            PacketHeader header = new PacketHeader();
            header.type = type;
            header.status = status;
            header.length = length;
            header.spid = spid;
            header.packetId = packetId;
            header.window = window;

            ParsedPacket packet = new ParsedPacket(header);
            // Payload size is the header length minus 8. For example, a length field of 0x0030
            // (48) yields a 40-byte payload.
            packet.payload = reader.readBytes(length - PACKET_HEADER_SIZE);

            return packet;
        }
        catch (Exception e)
        {
            // Any exception from the reads is wrapped as TdsParseException with code 1.
            throw new TdsParseException(1, ExceptionText.describe(e));
        }
    }

    /**
     * Prepends an 8-byte header to the first length bytes of data. The total length is written
     * big-endian at bytes 2 and 3, and the window byte is always zero.
     */
    public static byte[] buildPacket(short type, short status, short spid,
            short packetId, // wraps at 256
            byte[] data, int length)
    {
        // Keeps the id within one byte: 256 becomes 0 and 300 becomes 44. The mask applied when
        // the id is stored gives the same low byte for non-negative ids.
        packetId = (short) (packetId % 256);
        byte[] packet = new byte[PACKET_HEADER_SIZE + length];
        packet[0] = (byte) (0xFF & type);
        packet[1] = (byte) (0xFF & status);
        // >>> binds tighter than &, so this is the high byte of header plus payload length. A
        // total above 65535 keeps only its low 16 bits in the header.
        packet[2] = (byte) (0xFF & (PACKET_HEADER_SIZE + length) >>> 8);
        packet[3] = (byte) (0xFF & (PACKET_HEADER_SIZE + length));
        packet[4] = (byte) (0xFF & (spid >>> 8));
        packet[5] = (byte) (0xFF & spid);
        packet[6] = (byte) (0xFF & packetId);
        packet[7] = ZERO_BYTE;
        // Copies exactly length bytes from the start of data. If data is shorter than length,
        // System.arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, 0, packet, PACKET_HEADER_SIZE, length);
        return packet;
    }

    /**
     * Same header layout as buildPacket, but the payload is the range data[offset, offset +
     * length). packetId is not reduced modulo 256 first; only its low byte reaches the header.
     */
    public static byte[] buildPacketFromRange(short type, short status, short spid,
            short packetId,
            byte[] data, int offset, int length)
    {
        byte[] packet = new byte[length + PACKET_HEADER_SIZE];
        packet[0] = (byte) (0xFF & type);
        packet[1] = (byte) (0xFF & status);
        // length
        packet[2] = (byte) (0xFF & ((length + PACKET_HEADER_SIZE) >>> 8));
        packet[3] = (byte) (0xFF & (length + PACKET_HEADER_SIZE));
        packet[4] = (byte) (0xFF & (spid >>> 8));
        packet[5] = (byte) (0xFF & spid);
        packet[6] = (byte) (0xFF & packetId);
        packet[7] = ZERO_BYTE;
        System.arraycopy(data, offset, packet, PACKET_HEADER_SIZE, length);
        return packet;
    }

    /**
     * Writes an unsigned four-byte value, a two-byte length and then the bytes. The length is
     * written as given and is not taken from data.length, so the caller has to keep the two equal
     * for a reader to find the end of data.
     */
    public static void writeDataBlock(final PacketWriter writer, final long value, final int length, final byte[] data)
            throws OpException
    {
        try
        {
            ValueWriter.writeUnsignedInt(writer, value);
            ValueWriter.writeUnsignedShort(writer, length);
            ValueWriter.writeBytes(writer, data);
        }
        catch (Exception ex)
        {
            // Write failures are rethrown as OpException with an empty first argument and the
            // cause's description.
            throw new OpException("", ExceptionText.describe(ex));
        }
    }

    /**
     * Builds a LOGIN7 body in two buffers. login holds the fixed part and one offset and length
     * pair per string; varDataStream collects the UTF-16LE string bytes in the same order. Each
     * pair's offset is startVars, which then advances by the encoded byte count, while the length
     * field holds the character count. The result is written to writer as a four-byte total length
     * followed by login.
     */
    public static void writeLogin7(final PacketWriter writer,
                         final long tdsVersion,
                         final long packetSize,
                         final long clientProgVersion,
                         final long clientPid,
                         final long connectionId,
                         final byte optionFlags1,
                         final byte optionFlags2,
                         final byte typeFlags,
                         final byte optionFlags3,
                         final long clientTimeZone,
                         final byte[] clientLcid,
                         final String hostName,
                         final String userName,
                         final String password,
                         final String appName,
                         final String serverName,
                         final String libraryName,
                         final String language,
                         final String database,
                         final byte[] clientId)
            throws OpException
    {
        try
        {
            // 36 bytes cover the length field through ClientLCID (4 + 32). The other 58 are the
            // offset and length pairs, the client id and the trailing fields. That gives 94 from
            // 7.2 on and 86 before it, where the change-password pair and the SSPI long length (8
            // bytes) are left out. Offsets therefore count from the start of the total length
            // field, which is written last.
            int FIXED_FIELDS_SIZE = 4 + 32;
            int REST_OF_FIXED_FIELDS_SIZE = 58;

            ByteArrayWriter login = new ByteArrayWriter();
            // Written big-endian, to match parseLogin7's readIntBigEndian. Masking with ~0L leaves
            // the value unchanged, and the int cast keeps its low 32 bits.
            login.writeIntBigEndian((int) (~0L & tdsVersion));
            ValueWriter.writeUnsignedInt(login, packetSize);
            ValueWriter.writeUnsignedInt(login, clientProgVersion);
            ValueWriter.writeUnsignedInt(login, clientPid);
            ValueWriter.writeUnsignedInt(login, connectionId);

            ValueWriter.writeByte(login, optionFlags1);
            ValueWriter.writeByte(login, optionFlags2);
            ValueWriter.writeByte(login, typeFlags);
            ValueWriter.writeByte(login, optionFlags3);
            ValueWriter.writeUnsignedInt(login, clientTimeZone);
            // clientLcid is copied as is. The fixed-part size above assumes it is exactly 4 bytes
            // long.
            ValueWriter.writeBytes(login, clientLcid);

            // offsets of the variable part start right after the fixed part (8 bytes shorter before 7.2)
            int startVars = FIXED_FIELDS_SIZE + REST_OF_FIXED_FIELDS_SIZE - (tdsVersion >= TDS_VERSION_72 ? 0 : 8);

            ByteArrayWriter varDataStream = new ByteArrayWriter();
            byte[] hostNameBytes = TokenOutputStream.encode(hostName,
                    Charsets.UTF_16LE);
            varDataStream.write(hostNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            // The offset counts bytes but the length counts characters. For example, hostName
            // "db1" encodes to 6 bytes, so at 7.2 its pair is (94, 3) and the next string's offset
            // is 100.
            ValueWriter.writeUnsignedShort(login, hostName.length());
            startVars += hostNameBytes.length;

            byte[] userNameBytes = TokenOutputStream.encode(userName,
                    Charsets.UTF_16LE);
            varDataStream.write(userNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, userName.length());
            startVars += userNameBytes.length;

            // The password is sent after encodePassword transforms it. Each char maps to exactly
            // one char, so the length field still equals the plain password's length.
            String encodedPassword = encodePassword(password);
            byte[] passwordBytes = TokenOutputStream.encode(encodedPassword,
                    Charsets.UTF_16LE);
            varDataStream.write(passwordBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, encodedPassword.length());
            startVars += passwordBytes.length;

            byte[] appNameBytes = TokenOutputStream.encode(appName,
                    Charsets.UTF_16LE);
            varDataStream.write(appNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, appName.length());
            startVars += appNameBytes.length;

            byte[] serverNameBytes = TokenOutputStream.encode(serverName,
                    Charsets.UTF_16LE);
            varDataStream.write(serverNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, serverName.length());
            startVars += serverNameBytes.length;

            // unused offset and length
            ValueWriter.writeUnsignedShort(login, 0);
            ValueWriter.writeUnsignedShort(login, 0);

            byte[] libNameBytes = TokenOutputStream.encode(libraryName,
                    Charsets.UTF_16LE);
            varDataStream.write(libNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, libraryName.length());
            startVars += libNameBytes.length;

            byte[] languageNameBytes = TokenOutputStream.encode(language,
                    Charsets.UTF_16LE);
            varDataStream.write(languageNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, language.length());
            startVars += languageNameBytes.length;

            byte[] databaseNameBytes = TokenOutputStream.encode(database,
                    Charsets.UTF_16LE);
            varDataStream.write(databaseNameBytes);
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, database.length());
            startVars += databaseNameBytes.length;

            // clientId is written raw between the database pair and the SSPI pair. parseLogin7
            // reads it back as 6 bytes, so any other size would shift every later fixed field.
            login.write(clientId);

            // empty SSPI offset and length
            ValueWriter.writeUnsignedShort(login, 0);
            ValueWriter.writeUnsignedShort(login, 0);

            varDataStream.write(new byte[0]);
            // The attach-database-file pair points at the current end of the string data with
            // length 0, so it carries no bytes.
            ValueWriter.writeUnsignedShort(login, startVars);
            ValueWriter.writeUnsignedShort(login, 0);
            startVars += 0;

            // From 7.2 on, a zero-length change-password pair and a zero four-byte SSPI long
            // length are added. These are the 8 bytes that the startVars formula subtracts for
            // older versions.
            if (tdsVersion >= TDS_VERSION_72)
            {
                varDataStream.write(new byte[0]);
                ValueWriter.writeUnsignedShort(login, startVars);
                ValueWriter.writeUnsignedShort(login, 0);
                startVars += 0;
                ValueWriter.writeUnsignedInt(login, 0L);
            }

            // The string data follows the fixed part in the order the offsets were assigned, so
            // each offset points at its own string.
            login.write(varDataStream.toByteArray());

            // total length includes the length field itself
            ValueWriter.writeUnsignedInt(writer, login.size() + 4);
            // writer receives the length prefix and then the buffered body. Nothing reaches writer
            // until the whole body has been built, so a failure while encoding sends no partial
            // output.
            writer.write(login.toByteArray());
        }
        catch (Exception ex)
        {
            throw new OpException("", ExceptionFormatter.format(ex));
        }
    }

    /**
     * Writes a PRELOGIN body with five option headers (VERSION, ENCRYPTION, INSTANCE, THREAD_ID
     * and MARS), then the terminator, then their values. Each header is a type byte, a big-endian
     * offset and a big-endian length, and offsets count from the first header.
     */
    public static void writePrelogin(TokenOutputStream out, int version, short subBuild, boolean mars) throws TdsParseException
    {
        try
        {
            // five option headers of five bytes each plus the terminator
            int currentOffset = 5 * 5 + 1;

            // Traced offsets: VERSION at 26 (6 bytes), ENCRYPTION at 32 (1 byte), INSTANCE at 33
            // (1 byte), THREAD_ID at 34 with length 0, and MARS at 34 (1 byte). The values written
            // after the terminator have to follow this order exactly; the whole body is 35 bytes.
            out.write(PRELOGIN_VERSION);
            out.writeShortBigEndian(currentOffset);
            out.writeShortBigEndian(6);
            currentOffset += 6;

            out.write(PRELOGIN_ENCRYPTION);
            out.writeShortBigEndian(currentOffset);
            out.writeShortBigEndian(1);
            currentOffset++;

            byte[] instanceName = TokenOutputStream.encode("",
                    Charsets.ASCII);
            // instance name plus null terminator
            int instanceNameLength = instanceName.length + 1;
            out.write(PRELOGIN_INSTANCE);
            out.writeShortBigEndian(currentOffset);
            out.writeShortBigEndian(instanceNameLength);
            // THREAD_ID is announced with length 0 and gets no value bytes, so it shares its
            // offset with MARS.
            int nextOffset = currentOffset + instanceNameLength;

            out.write(PRELOGIN_THREAD_ID);
            out.writeShortBigEndian(nextOffset);
            out.writeShortBigEndian(0);
            nextOffset += 0;

            out.write(PRELOGIN_MARS);
            out.writeShortBigEndian(nextOffset);
            out.writeShortBigEndian(1);
            out.write(PRELOGIN_TERMINATOR);

            // The version and sub-build fill the 6 bytes announced for VERSION. parsePrelogin
            // reads them back with readIntBigEndian and readUnsignedShortBigEndian.
            out.writeIntBigEndian(version);
            out.writeShortBigEndian(subBuild);

            out.write(ENCRYPT_NOT_SUPPORTED); // no TLS: the login goes in the clear

            // The empty instance name plus its NUL terminator fill the single byte announced for
            // INSTANCE.
            out.write(instanceName);
            out.write(0);

            // MARS value byte: 1 when mars is true, 0 otherwise.
            out.write(mars ? 1 : 0);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(0, ExceptionText.describe(ex));
        }
    }

    /**
     * Writes an INFO token. The body holds the number, state and severity, the message as
     * US_VARCHAR, the server and procedure names as B_VARCHAR, and the line number: four bytes
     * from 7.2 on, two bytes before. The body is measured first so TOKEN_INFO and its two-byte
     * length can precede it.
     */
    public static void writeInfo(TokenOutputStream out, final long tdsVersion, final int number, final byte state, final byte severity, final String message, final String server, final String procedure, final int lineNumber) throws TdsParseException
    {
        try
        {
            TokenOutputStream tdsStream = new TokenOutputStream();

            tdsStream.writeInt(number);
            tdsStream.write(state);
            tdsStream.write(severity);

            ValueWriter.writeUsVarChar(tdsStream, message);
            ValueWriter.writeBVarChar(tdsStream, server);
            ValueWriter.writeBVarChar(tdsStream, procedure);
            if (tdsVersion >= TDS_VERSION_72)
            {
                tdsStream.writeInt(lineNumber);
            }
            else
            {
                tdsStream.writeShort(lineNumber);
            }

            byte[] body = tdsStream.toByteArray();
            out.write(TOKEN_INFO);
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Same layout as writeInfo under TOKEN_ERROR. parseError reads it back field by field after
     * skipping the length.
     */
    public static void writeError(TokenOutputStream out, final long tdsVersion, final int number, final byte state, final byte severity, final String message, final String server, final String procedure, final int lineNumber) throws TdsParseException
    {
        try
        {
            TokenOutputStream tdsStream = new TokenOutputStream();

            tdsStream.writeInt(number);
            tdsStream.write(state);
            tdsStream.write(severity);

            ValueWriter.writeUsVarChar(tdsStream, message);
            ValueWriter.writeBVarChar(tdsStream, server);
            ValueWriter.writeBVarChar(tdsStream, procedure);
            if (tdsVersion >= TDS_VERSION_72)
            {
                tdsStream.writeInt(lineNumber);
            }
            else
            {
                tdsStream.writeShort(lineNumber);
            }

            byte[] body = tdsStream.toByteArray();
            out.write(TOKEN_ERROR);
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    // the new value is written before the old one
    public static void writeEnvChange(TokenOutputStream out, final byte type, final String oldValue, final String newValue) throws TdsParseException
    {
        try
        {
            // The body is the type byte and two B_VARCHAR values, new first. parseEnvChange reads
            // that order for the database, language, charset and packet size types.
            TokenOutputStream tdsStream = new TokenOutputStream();
            tdsStream.write(type);

            ValueWriter.writeBVarChar(tdsStream, newValue);
            ValueWriter.writeBVarChar(tdsStream, oldValue);
            byte[] body = tdsStream.toByteArray();
            out.write(TOKEN_ENVCHANGE);
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    // the new value is written before the old one
    public static void writeEnvChangeBytes(TokenOutputStream out, final byte type, final byte[] oldValue, final byte[] newValue) throws TdsParseException
    {
        try
        {
            // Byte-valued form of writeEnvChange, for types such as ENV_SQL_COLLATION that
            // parseEnvChange reads with readBVarByte. Each value is written by writeBVarByte.
            TokenOutputStream tdsStream = new TokenOutputStream();
            tdsStream.write(type);

            ValueWriter.writeBVarByte(tdsStream, newValue);
            ValueWriter.writeBVarByte(tdsStream, oldValue);
            byte[] body = tdsStream.toByteArray();
            out.write(TOKEN_ENVCHANGE);
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a LOGINACK token. The TDS version goes through writeInt, while programVersion goes
     * through writeIntBigEndian. parseLoginAck reads the version with readUnsignedInt and the
     * program version as four separate bytes.
     */
    public static void writeLoginAck(TokenOutputStream out, final long tdsVersion, final byte interfaceType, final String programName, final int programVersion) throws TdsParseException
    {
        try
        {
            TokenOutputStream tdsStream = new TokenOutputStream();

            tdsStream.write(interfaceType);
            tdsStream.writeInt((int) tdsVersion);
            ValueWriter.writeBVarChar(tdsStream, programName);
            tdsStream.writeIntBigEndian(programVersion);

            byte[] body = tdsStream.toByteArray();
            out.write(TOKEN_LOGINACK);
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a DONE token: status, current command and row count. From 7.2 on the row count is
     * eight bytes; before that it is cast to int, keeping only its low 32 bits.
     */
    public static void writeDone(TokenOutputStream out, final long tdsVersion, final short status, final short currentCommand, long rowCount) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_DONE);
            out.writeShort(status);
            out.writeShort(currentCommand);
            // The count is forced to zero unless DONE_COUNT is set. For example, status 0x11
            // (DONE_MORE | DONE_COUNT) sends the caller's count, and status 0x01 sends 0.
            if (0 == (status & DONE_COUNT))
            {
                rowCount = 0;
            }

            if (tdsVersion >= TDS_VERSION_72)
            {
                out.writeLong(rowCount);
            }
            else
            {
                out.writeInt((int) rowCount);
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes the 5-byte collation. The upper 32 bits of the 40-bit raw value go out big-endian,
     * then the low byte. For example, raw value 0x0904D00034 becomes 09 04 D0 00 followed by 34,
     * which readCollation reassembles.
     */
    public static void writeCollation(TokenOutputStream out, final long tdsVersion, final CharsetCodec collation) throws TdsParseException
    {
        try
        {
            long value = collation.getRawValue();
            byte lsb = (byte) (value & 0xFF);

            out.writeIntBigEndian((int) ((value >>> 8) & 0xFFFFFFFF));
            out.write(lsb);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Clamps before writing: precision is capped at 38 and scale at the resulting precision. For
     * example, precision 40 with scale 39 is written as 38 and 38.
     */
    public static void writePrecisionScale(TokenOutputStream out, final long tdsVersion, byte precision, byte scale) throws TdsParseException
    {
        if (precision > (byte) 38)
        {
            precision = (byte) 38;
        }
        if (scale > precision)
        {
            scale = precision;
        }
        try
        {
            out.write(precision);
            out.write(scale);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * TypeInfo's maxLength is cast to short, so only its low 16 bits are passed on. Precision and
     * scale are narrowed to byte.
     */
    public static void writeTypeInfo(TokenOutputStream out, final long tdsVersion, TypeInfo type) throws TdsParseException
    {
        writeTypeInfoFields(out, tdsVersion, type.type, (short) type.maxLength, (byte) type.precision, (byte) type.scale, type.collation);
    }

    /**
     * Writes the TYPE_INFO of one type, mirroring what parseTypeInfo reads: the type byte, then a
     * one-, two- or four-byte length, a collation, precision and scale, or a scale alone,
     * depending on the type. Unsupported types throw. That exception is caught by this method's
     * own catch and rethrown as a new TdsParseException that carries its description.
     */
    public static void writeTypeInfoFields(TokenOutputStream out, final long tdsVersion, byte type, short length, byte precision, byte scale, CharsetCodec collation) throws TdsParseException
    {
        try
        {
            switch (type)
            {
            // BIG and N types take a two-byte maximum length. The character types among them also
            // add a 5-byte collation.
            case TYPE_BIGVARBINARY:
                out.write(type);
                out.writeShort(length);
                break;
            case TYPE_BIGVARCHAR:
                out.write(type);
                out.writeShort(length);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_BIGBINARY:
                out.write(type);
                out.writeShort(length);
                break;
            case TYPE_BIGCHAR:
                out.write(type);
                out.writeShort(length);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_NVARCHAR:
                out.write(type);
                out.writeShort(length);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_NCHAR:
                out.write(type);
                out.writeShort(length);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_UDT:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("UDTTYPE"));
            case TYPE_XML:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("XMLTYPE"));
            case TYPE_NULL:
            case TYPE_INT1:
            case TYPE_BIT:
            case TYPE_INT2:
            case TYPE_INT4:
            case TYPE_DATETIME4:
            case TYPE_FLT4:
            case TYPE_MONEY:
            case TYPE_DATETIME:
            case TYPE_FLT8:
            case TYPE_MONEY4:
            case TYPE_INT8:
                out.write(type);
                break;
            case TYPE_IMAGE:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("IMAGETYPE"));
            case TYPE_TEXT:
                // TEXT announces Integer.MAX_VALUE and NTEXT announces 2147483646. readColumnValue
                // skips a text pointer and timestamp only when it sees exactly these maximums.
                out.write(type);
                out.writeInt(Integer.MAX_VALUE);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_GUID:
                out.write(type);
                // GUID and INTN take a one-byte length, which parseTypeInfo reads back with
                // readUnsignedByte.
                out.write((byte) length);
                break;
            case TYPE_VARBINARY:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("VARBINARYTYPE"));
            case TYPE_INTN:
                out.write(type);
                out.write((byte) length);
                break;
            case TYPE_VARCHAR:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("VARCHARTYPE"));
            case TYPE_DATEN:
                // DATEN always has a 3-byte value, so only the type byte is sent; parseTypeInfo
                // sets maxLength to 3 itself.
                out.write(type);
                break;
            case TYPE_TIMEN:
                out.write(type);
                // Only the scale is sent. The reader derives the value length from it with
                // getScaledLength.
                out.write(scale);
                break;
            case TYPE_DATETIME2N:
                out.write(type);
                out.write(scale);
                break;
            case TYPE_DATETIMEOFFSETN:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
            case TYPE_BINARY:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("BINARYTYPE"));
            case TYPE_CHAR:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("CHARTYPE"));
            case TYPE_DECIMAL:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("DECIMALTYPE"));
            case TYPE_NUMERIC:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("NUMERICTYPE"));
            case TYPE_SSVARIANT:
                out.write(type);
                // A fixed maximum of 8009 is declared for sql_variant, read back as a four-byte
                // maxLength.
                out.writeInt(8009);
                break;
            case TYPE_NTEXT:
                out.write(type);
                out.writeInt(2147483646);
                writeCollation(out, tdsVersion, collation);
                break;
            case TYPE_BITN:
                out.write(type);
                // parseTypeInfo reads this length as a single unsigned byte, the same as for FLTN,
                // MONEYN and DATETIMN below.
                out.write(length);
                break;
            case TYPE_DECIMALN:
            case TYPE_NUMERICN:
                out.write(type);
                out.write(length);
                // DECIMALN and NUMERICN add precision and scale after the length, clamped by
                // writePrecisionScale.
                writePrecisionScale(out, tdsVersion, precision, scale);
                break;
            case TYPE_FLTN:
                out.write(type);
                out.write(length);
                break;
            case TYPE_MONEYN:
                out.write(type);
                out.write(length);
                break;
            case TYPE_DATETIMN:
                out.write(type);
                out.write(length);
                break;
            default:
                throw new TdsParseException(0, ResourceMessages.unknownType(type));
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Unpacks TypeInfo into the separate fields that writeColumnFields takes, with the same
     * narrowing as writeTypeInfo.
     */
    public static void writeColumn(TokenOutputStream out, final long tdsVersion, String[] tableNameParts, String columnName, int userType, TypeInfo type, final short flags) throws TdsParseException
    {
        writeColumnFields(out, tdsVersion, tableNameParts, columnName, userType, type.type, (short) type.maxLength, (byte) type.precision, (byte) type.scale, flags, type.collation);
    }

    /**
     * Writes one column entry in the order parseColMetadata reads it: user type, flags, TYPE_INFO,
     * a table name for large object types, and the column name.
     */
    public static void writeColumnFields(TokenOutputStream out, final long tdsVersion, String[] tableNameParts, String columnName, int userType, final byte type, final short length, final byte precision, final byte scale, final short flags, CharsetCodec collation) throws TdsParseException
    {
        try
        {
            // The user type is four bytes from 7.2 on and two bytes before.
            if (tdsVersion >= TDS_VERSION_72)
            {
                out.writeInt(userType);
            }
            else
            {
                out.writeShort(userType);
            }

            out.writeShort(flags);

            writeTypeInfoFields(out, tdsVersion, type, length, precision, scale, collation);

            switch (type)
            {
            case TYPE_IMAGE:
            case TYPE_TEXT:
            case TYPE_NTEXT:
            {
                // table name of large object columns: one US_VARCHAR before 7.2, else its parts
                if (tdsVersion < TDS_VERSION_72)
                {
                    // For example, parts {"dbo", "t"} are sent as the single string "dbo.t". A
                    // null array is passed on as null.
                    ValueWriter.writeUsVarChar(out, tableNameParts == null ? null : String.join(".", tableNameParts));
                    break;
                }
                int parts = tableNameParts == null ? 0
                        : tableNameParts.length;
                // A one-byte part count, then each part. For example, two parts write 0x02, "dbo"
                // and "t". This matches what parseColMetadata reads from 7.2 on.
                out.write(parts);
                for (int i = 0; i < parts; i++)
                {
                    ValueWriter.writeUsVarChar(out, tableNameParts[i]);
                }
                break;
            }
            default:
                break;
            }

            // The column name comes last for every type, as a B_VARCHAR.
            ValueWriter.writeBVarChar(out, columnName);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a TABNAME token for versions 7.1 and later. The body is a one-byte count followed by
     * each name as a US_VARCHAR.
     */
    public static void writeTabName(TokenOutputStream out, final long tdsVersion, final String[] tableNames) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_TABNAME);
            if (tdsVersion < TDS_VERSION_71)
            {
                throw new TdsParseException(0, ResourceMessages.unsupportedInVersion("write TABNAME", "<7.1"));
            }

            // written to a temporary stream first because the total length precedes it
            TokenOutputStream temp = new TokenOutputStream();
            // The count is written as one byte. For example, {"t1"} gives a body of 0x01 followed
            // by the US_VARCHAR of "t1".
            temp.write(tableNames.length);

            for (String name : tableNames)
            {
                ValueWriter.writeUsVarChar(temp, name);
            }

            byte[] body = temp.toByteArray();
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a COLINFO token with one 3-byte entry per status, numbering columns from 1 and always
     * using table 1. For example, statuses {4, 0} give the body 01 01 04 02 01 00 with length 6.
     * Column numbers are cast to byte, so a 256th column would wrap to 0.
     */
    public static void writeColInfo(TokenOutputStream out, byte[] statuses) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_COLINFO);
            TokenOutputStream temp = new TokenOutputStream();
            for (int i = 0; i < statuses.length; i++)
            {
                writeColInfoEntry(temp, (byte) (i + 1), (byte) 1, statuses[i]);
            }
            byte[] body = temp.toByteArray();
            out.writeShort(body.length);
            out.write(body);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes one raw COLINFO entry with no token byte and no length: column number, table number,
     * status.
     */
    public static void writeColInfoEntry(TokenOutputStream out, final byte column, final byte table, final byte status) throws TdsParseException
    {
        try
        {
            out.write(column);
            out.write(table);
            out.write(status);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Same layout as writeDone under TOKEN_DONEINPROC. The row count is written as passed, whether
     * or not DONE_COUNT is set.
     */
    public static void writeDoneInProc(TokenOutputStream out, final long tdsVersion, final short status, final short currentCommand, long rowCount) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_DONEINPROC);
            out.writeShort(status);
            out.writeShort(currentCommand);
            if (tdsVersion >= TDS_VERSION_72)
            {
                out.writeLong(rowCount);
            }
            else
            {
                out.writeInt((int) rowCount);
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes the token byte, then the four-byte status. The size is fixed, so there is no length
     * field.
     */
    public static void writeReturnStatus(TokenOutputStream out, final int returnStatus) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_RETURNSTATUS);
            out.writeInt(returnStatus);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a RETURNVALUE token. The field order matches parseReturnValue up to 7.4; above 7.4
     * the reader also expects crypto metadata, which this method never writes.
     */
    public static void writeReturnValue(TokenOutputStream out, final long tdsVersion, short ordinal, String name, final byte status, final int userType, final short flags, TypeInfo type, Object value) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_RETURNVALUE);
            out.writeShort(ordinal);
            ValueWriter.writeBVarChar(out, name);
            out.write(status);
            if (tdsVersion >= TDS_VERSION_72)
            {
                out.writeInt(userType);
            }
            else
            {
                out.writeShort(userType);
            }
            out.writeShort(flags);
            writeTypeInfo(out, tdsVersion, type);

            // writeTypedValue goes straight to writeValueData. Unlike writeValue, it therefore
            // writes no text pointer or timestamp before large object types.
            writeTypedValue(out, tdsVersion, type, value);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes a pointer-length byte of 16 followed by 16 zero bytes. parseRow and parseNbcRow read
     * the length byte and skip that many bytes.
     */
    public static void writeTextPointer(TokenOutputStream out) throws TdsParseException
    {
        try
        {
            out.write(16);
            out.write(new byte[16]);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Writes eight zero bytes, the count that skipTimestamp and both row parsers skip after a text
     * pointer.
     */
    public static void writeTimestamp(TokenOutputStream out) throws TdsParseException
    {
        try
        {
            out.write(new byte[8]);
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    // large object values are preceded by a text pointer and a timestamp
    public static void writeValue(TokenOutputStream out, final long tdsVersion, byte type, CharsetCodec collation, int length, short precision, final short scale, Object value) throws TdsParseException
    {
        // Only a non-null IMAGE, TEXT or NTEXT value gets the 25-byte prefix: a 16 length byte, 16
        // pointer bytes and 8 timestamp bytes. With a null value nothing is added before the data.
        switch (type)
        {
        case TYPE_IMAGE:
        case TYPE_TEXT:
        case TYPE_NTEXT:
            if (value != null)
            {
                writeTextPointer(out);
                writeTimestamp(out);
            }
            break;
        default:
            break;
        }
        writeValueData(out, tdsVersion, type, collation, length, precision, scale, value);
    }

    /**
     * Unpacks TypeInfo for writeValueData, casting maxLength to int.
     */
    public static void writeTypedValue(TokenOutputStream out, long tdsVersion, TypeInfo type, Object value) throws TdsParseException
    {
        writeValueData(out, tdsVersion, type.type, type.collation, (int) type.maxLength, type.precision,
                type.scale, value);
    }

    /**
     * Chooses a ValueWriter routine by type byte. Each routine decides how it encodes the value,
     * its length and a null. A type with no case writes nothing and returns normally.
     */
    public static void writeValueData(TokenOutputStream out, final long tdsVersion, byte type, CharsetCodec collation, int length, short precision, final short scale, Object value) throws TdsParseException
    {
        try
        {
            switch (type)
            {
            case TYPE_BIGVARBINARY:
                ValueWriter.writeBigVarBinary(out, tdsVersion, length, precision, scale, value);
                break;
            case TYPE_BIGVARCHAR:
                ValueWriter.writeBigVarChar(out, tdsVersion, collation, length, precision, scale, value);
                break;
            case TYPE_BIGBINARY:
                ValueWriter.writeBigBinary(out, length, precision, scale, value);
                break;
            case TYPE_BIGCHAR:
                ValueWriter.writeBigChar(out, collation, length, precision, scale, value);
                break;
            case TYPE_NVARCHAR:
                ValueWriter.writeNVarChar(out, tdsVersion, length, precision, scale, value);
                break;
            case TYPE_NCHAR:
                ValueWriter.writeNChar(out, length, precision, scale, value);
                break;
            case TYPE_UDT:
                ValueWriter.writeUdt(out, length, precision, scale, value);
                break;
            case TYPE_XML:
                ValueWriter.writeXml(out, length, precision, scale, value);
                break;
            case TYPE_NULL:
                ValueWriter.writeNull(out, value);
                break;
            case TYPE_IMAGE:
                ValueWriter.writeImage(out, length, precision, scale, value);
                break;
            case TYPE_TEXT:
                ValueWriter.writeText(out, collation, length, precision, scale, value);
                break;
            case TYPE_GUID:
                ValueWriter.writeGuid(out, value);
                break;
            case TYPE_VARBINARY:
                ValueWriter.writeVarBinary(out, length, precision, scale, value);
                break;
            case TYPE_INTN:
                ValueWriter.writeIntN(out, length, precision, scale, value);
                break;
            case TYPE_VARCHAR:
                ValueWriter.writeVarChar(out, length, precision, scale, value);
                break;
            case TYPE_DATEN:
                ValueWriter.writeDate(out, value);
                break;
            case TYPE_TIMEN:
                ValueWriter.writeTime(out, length, scale, value);
                break;
            case TYPE_DATETIME2N:
                ValueWriter.writeDateTime2(out, length, scale, value);
                break;
            case TYPE_DATETIMEOFFSETN:
                ValueWriter.writeDateTimeOffset(out, length, precision, scale, value);
                break;
            case TYPE_BINARY:
                ValueWriter.writeBinary(out, length, precision, scale, value);
                break;
            case TYPE_CHAR:
                ValueWriter.writeChar(out, length, precision, scale, value);
                break;
            case TYPE_INT1:
                ValueWriter.writeInt1(out, value);
                break;
            case TYPE_BIT:
                ValueWriter.writeBit(out, value);
                break;
            case TYPE_INT2:
                ValueWriter.writeInt2(out, value);
                break;
            case TYPE_DECIMAL:
            case TYPE_NUMERIC:
                ValueWriter.writeDecimal(out, length, precision, scale, value);
                break;
            case TYPE_INT4:
                ValueWriter.writeInt4(out, value);
                break;
            case TYPE_DATETIME4:
                ValueWriter.writeSmallDateTime(out, value);
                break;
            case TYPE_FLT4:
                ValueWriter.writeReal(out, value);
                break;
            case TYPE_MONEY:
                ValueWriter.writeMoney(out, value);
                break;
            case TYPE_DATETIME:
                ValueWriter.writeDateTime(out, value);
                break;
            case TYPE_FLT8:
                ValueWriter.writeFloat(out, value);
                break;
            case TYPE_SSVARIANT:
                ValueWriter.writeVariant(out, length, precision, scale, value);
                break;
            case TYPE_NTEXT:
                ValueWriter.writeNText(out, length, precision, scale, value);
                break;
            case TYPE_BITN:
                ValueWriter.writeBitN(out, length, value);
                break;
            case TYPE_DECIMALN:
            case TYPE_NUMERICN:
                ValueWriter.writeDecimalN(out, length, precision, scale, value);
                break;
            case TYPE_FLTN:
                ValueWriter.writeFloatN(out, length, precision, scale, value);
                break;
            case TYPE_MONEYN:
                ValueWriter.writeMoneyN(out, length, precision, scale, value);
                break;
            case TYPE_DATETIMN:
                ValueWriter.writeDateTimeN(out, length, precision, scale, value);
                break;
            case TYPE_MONEY4:
                ValueWriter.writeSmallMoney(out, value);
                break;
            case TYPE_INT8:
                ValueWriter.writeInt8(out, value);
                break;
            default:
                break;
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Same layout as writeDoneInProc under TOKEN_DONEPROC, with the row count written unchanged.
     */
    public static void writeDoneProc(TokenOutputStream out, final long tdsVersion, final short status, final short currentCommand, long rowCount) throws TdsParseException
    {
        try
        {
            out.write(TOKEN_DONEPROC);
            out.writeShort(status);
            out.writeShort(currentCommand);
            if (tdsVersion >= TDS_VERSION_72)
            {
                out.writeLong(rowCount);
            }
            else
            {
                out.writeInt((int) rowCount);
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(
                    0,
                    ExceptionText.describe(e));
        }
    }

    /**
     * Reads PRELOGIN option headers from the current position until the terminator byte, then
     * returns the collected values. Each header is a type byte, a two-byte big-endian offset and a
     * two-byte big-endian length.
     */
    public static EnvChangeData parsePrelogin(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            EnvChangeData data = new EnvChangeData();

            while (true)
            {
                byte option = (byte) reader.readUnsignedByte();

                if (option == PRELOGIN_TERMINATOR)
                {
                    return data;
                }

                int offset = reader.readUnsignedShortBigEndian();
                int length = reader.readUnsignedShortBigEndian();

                try
                {
                    // Mark, seek to the value and read it, then reset to just after this header so
                    // the next header is read in sequence. The finally restores the position even
                    // when reading the value throws.
                    reader.mark();
                    reader.seek(offset);

                    if (length > 0 && reader.hasRemaining()) // an empty option (e.g. THREAD_ID) has no value
                    {
                        if (option == PRELOGIN_VERSION)
                        {
                            data.version = reader.readIntBigEndian();
                            data.subBuild = (short) reader.readUnsignedShortBigEndian();
                        }
                        else if (option == PRELOGIN_ENCRYPTION)
                        {
                            data.encryption = (byte) reader.readUnsignedByte();
                        }
                        else if (option == PRELOGIN_INSTANCE)
                        {
                            // length - 1 drops the NUL terminator that writePrelogin appends; a
                            // length of 1 gives an empty name.
                            data.instanceName = reader.readString(length - 1);
                        }
                        else if (option == PRELOGIN_THREAD_ID)
                        {
                            data.threadId = reader.readIntBigEndian();
                        }
                        else if (option == PRELOGIN_MARS)
                        {
                            data.mars = (byte) reader.readUnsignedByte();
                        }
                        else if (option == PRELOGIN_TRACE_ID)
                        {
                            reader.readFully(data.traceConnectionId, 16);
                            reader.readFully(data.traceActivityId, 20);
                        }
                        else if (option == PRELOGIN_FED_AUTH_REQUIRED)
                        {
                            data.fedAuthRequired = (byte) reader.readUnsignedByte();
                        }
                        else
                        {
                            // An option that has value data and is not one of the known types ends
                            // parsing. Its exception passes through the finally and is wrapped
                            // again by the outer catch.
                            if (option != PRELOGIN_NONCE)
                            {
                                throw new TdsParseException(
                                        1,
                                        ResourceMessages.unknownPreloginOption(option));
                            }
                            reader.readFully(data.nonce, 32);
                        }
                    }
                }
                finally
                {
                    reader.reset();
                }
            }
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads a LOGIN7 body in the order writeLogin7 writes it. The version is read big-endian and
     * the other integers with readInt. Each string is located through its offset and length pair.
     */
    public static LoginResponseData parseLogin7(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            LoginResponseData login = new LoginResponseData();

            login.length = reader.readInt();
            login.tdsVersion = reader.readIntBigEndian();
            login.packetSize = reader.readInt();
            login.clientProgVersion = reader.readInt();
            login.clientPid = reader.readInt();
            login.connectionId = reader.readInt();

            login.optionFlags1 = (byte) reader.readUnsignedByte();
            login.optionFlags2 = (byte) reader.readUnsignedByte();
            login.typeFlags = (byte) reader.readUnsignedByte();
            login.optionFlags3 = (byte) reader.readUnsignedByte();
            login.clientTimeZone = reader.readInt();

            reader.readFully(login.clientLcid, 4);

            // Java evaluates arguments left to right, so the first readUnsignedShort is the offset
            // and the second is the character length, the same order writeLogin7 writes each pair
            // in.
            login.hostName = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            login.userName = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            login.password = ValueReaders.readPasswordAt(reader, reader.readUnsignedShort(),
                    reader.readUnsignedShort());
            login.appName = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            login.serverName = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());

            // unused offset and length
            reader.readUnsignedShort();
            reader.readUnsignedShort();

            login.libraryName = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            login.language = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            login.database = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());

            // Six bytes, the size writeLogin7 expects clientId to be.
            reader.readFully(login.clientId, 6);

            login.sspi = ValueReaders.readBytesAt(reader, reader.readUnsignedShort(),
                    reader.readUnsignedShort());
            login.attachDbFile = ValueReaders.readStringAt(reader, reader.readUnsignedShort(), reader.readUnsignedShort());
            if (login.tdsVersion >= TDS_VERSION_72) // the fixed part of 7.0 and 7.1 ends before these
            {
                login.changePassword = ValueReaders.readPasswordAt(reader, reader.readUnsignedShort(),
                        reader.readUnsignedShort());

                login.sspiLongLength = reader.readInt();
            }
            return login;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads the ALL_HEADERS block and returns everything after it. For example, if totalLength is
     * 22, the reader seeks to 22 and the rest of the buffer becomes value.data. The seek passes
     * totalLength as is, so this assumes the headers start at position 0.
     */
    public static ByteStringValue parseHeaderedData(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            ByteStringValue value = new ByteStringValue();
            value.header = parseAllHeaders(reader);
            reader.seek((int) value.header.totalLength);
            value.data = reader.readRemaining();
            return value;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Parses an RPC request. The ALL_HEADERS block comes first (7.2 on only), then a procedure
     * name or id, then the option flags, then parameters until the terminator byte or the end of
     * the data.
     */
    public static ColumnList parseRpcRequest(final ByteStringDecoder reader, long tdsVersion) throws TdsParseException
    {
        try
        {
            ColumnList request = new ColumnList();
            request.header = tdsVersion >= TDS_VERSION_72 ? parseAllHeaders(reader) : null; // ALL_HEADERS came with 7.2

            // Mark before reading two bytes. If they are 0xFF 0xFF, a two-byte procedure id
            // follows; otherwise they are the start of a US_VARCHAR name, and the reset lets
            // readUsVarChar read it from the beginning.
            reader.mark();
            byte[] marker = reader.readBytes(2);

            if (marker[0] == PARTIAL_NULL_MARKER[0] && marker[1] == PARTIAL_NULL_MARKER[1])
            {
                request.nameId = (short) reader.readUnsignedShort();
            }
            else
            {
                reader.reset();
                request.name = ValueReaders.readUsVarChar(reader);
            }

            request.status = (short) reader.readUnsignedShort();

            Vector<ColumnInfo> parameters = new Vector<>();

            // Parameters are collected in a Vector and returned as an array, which is empty when
            // the first check already fails.
            while (reader.hasRemaining() && hasMoreParameters(reader, tdsVersion))
            {
                parameters.add(parseRpcParameter(reader, tdsVersion));
            }
            request.parameters = parameters.toArray(new ColumnInfo[parameters.size()]);
            return request;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Checks the byte at the current position against the terminators: -128 (0x80) before 7.2, -1
     * (0xFF) from 7.2 on, and -2 (0xFE) in both. Either way, the reader ends up one byte past
     * where it started.
     */
    public static boolean hasMoreParameters(final ByteStringDecoder reader, long tdsVersion) throws TdsParseException
    {
        boolean more = true;
        int END = -128;
        if (tdsVersion >= TDS_VERSION_72)
        {
            END = -1;
        }
        int ALTEND = -2;
        try
        {
            int nextPosition = reader.position() + 1;
            byte flag = (byte) reader.readUnsignedByte();
            if (flag == END || flag == ALTEND)
            {
                more = false;
            }
            reader.seek(nextPosition);
            return more;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads the four-byte status that follows the RETURNSTATUS token byte and returns it in a
     * RowCountToken.
     */
    public static Token parseReturnStatus(final TokenReader reader) throws TdsParseException
    {
        try
        {
            int status = ValueReaders.readInt(reader);
            return new RowCountToken(status);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads a RETURNVALUE token after its type byte. Crypto metadata is read only for versions
     * strictly above TDS_VERSION_74. The value is then decoded with the type info just read.
     */
    public static Token parseReturnValue(final TokenReader reader, long tdsVersion) throws TdsParseException
    {
        try
        {
            final int ordinal = ValueReaders.readUnsignedShort(reader);
            final String name = ValueReaders.readBVarChar(reader);
            final byte status = ValueReaders.readByte(reader);
            long userType;
            if (tdsVersion >= TDS_VERSION_72)
            {
                userType = ValueReaders.readUnsignedInt(reader);
            }
            else
            {
                userType = ValueReaders.readUnsignedShort(reader);
            }
            final int flags = ValueReaders.readUnsignedShort(reader);
            final TypeInfo info = parseTypeInfo(reader, tdsVersion);
            CryptoMetadata crypto = null;
            if (tdsVersion > TDS_VERSION_74)
            {
                crypto = parseCryptoMetadata(reader);
            }
            final Object value = readValue(reader, tdsVersion, info);

            return new ReturnValueToken(name, ordinal, status, userType, (short) flags, info, crypto, value);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * The base type info is always parsed as if the version were 7.4, so it uses the 7.2+ widths
     * whatever the session version is.
     */
    private static CryptoMetadata parseCryptoMetadata(final TokenReader reader) throws TdsParseException
    {
        try
        {
            long userType = ValueReaders.readUnsignedInt(reader);
            TypeInfo baseTypeInfo = parseTypeInfo(reader, TDS_VERSION_74);
            final byte cipherAlgId = ValueReaders.readByte(reader);
            final String cipherAlgName = ValueReaders.readBVarChar(reader);
            final byte encryptionType = ValueReaders.readByte(reader);
            final byte normalizationRuleVersion = ValueReaders.readByte(reader);

            return new CryptoMetadata(userType, baseTypeInfo, cipherAlgId, cipherAlgName, encryptionType,
                    normalizationRuleVersion);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * The leading two-byte field is the byte count of the list, so halving it gives the number of
     * ordinals. For example, 6 means three two-byte column ordinals.
     */
    public static Token parseColumnOrder(final TokenReader reader) throws Exception
    {
        final int count = ValueReaders.readUnsignedShort(
                reader) / 2;
        final int[] columnOrdinals = new int[count];
        for (int i = 0; i < count; i++)
        {
            columnOrdinals[i] = ValueReaders.readUnsignedShort(reader);
        }
        return new ColumnOrderToken(columnOrdinals);
    }

    /**
     * Reads tokens until the reader is empty, appending each decoded token to tokens. Result-set
     * tokens and several others are rejected. Any failure, including those rejections, is
     * rewrapped by the catch into one ErrorFactory exception.
     */
    public static void parseTokens(final TokenReader reader, final List<Token> tokens, long tdsVersion) throws OpException
    {
        try
        {
            while (reader.hasRemaining())
            {
                final byte type = ValueReaders.readByte(reader);
                Token token = null;
                switch (type)
                {
                case TOKEN_COLMETADATA:
                case TOKEN_ORDER:
                case TOKEN_ROW:
                case TOKEN_DONEPROC:
                case TOKEN_DONEINPROC:
                    throw ErrorFactory.create("parseTokens", "The token type {0} is not supported.",
                            new Object[]{Byte.valueOf(type)});
                case TOKEN_ALTMETADATA:
                case TOKEN_TABNAME:
                case TOKEN_COLINFO:
                case TOKEN_FEATUREEXTACK:
                case TOKEN_NBCROW:
                case TOKEN_ALTROW:
                case TOKEN_SESSIONSTATE:
                case TOKEN_FEDAUTHINFO:
                // case 1 is the raw type byte 0x01, rejected like the named types above.
                case 1:
                    throw ErrorFactory.create("parseTokens", "The token type {0} is not supported.",
                            new Object[]{Byte.valueOf(type)});
                case TOKEN_ERROR:
                    token = parseError(reader, tdsVersion);
                    break;
                case TOKEN_INFO:
                    token = parseInfo(reader, tdsVersion);
                    break;
                case TOKEN_RETURNVALUE:
                    token = parseReturnValue(reader, tdsVersion);
                    break;
                case TOKEN_LOGINACK:
                    token = parseLoginAck(reader);
                    break;
                case TOKEN_ENVCHANGE:
                    token = parseEnvChange(reader, tdsVersion);
                    break;
                case TOKEN_SSPI:
                    token = parseSspi(reader);
                    break;
                case TOKEN_DONE:
                    token = parseDone(reader, tdsVersion);
                    break;
                case TOKEN_OFFSET:
                    reader.readBytes(4); // Identifier and OffSetLen
                    break;
                case TOKEN_RETURNSTATUS:
                    token = parseReturnStatus(reader);
                    break;
                default:
                    throw ErrorFactory.create("parseTokens", "Tokens",
                            new Object[]{"The token type {0} is not supported.", Byte.valueOf(type)});
                }
                // An OFFSET token leaves token null, so nothing is added to the list for it.
                if (token != null)
                {
                    tokens.add(token);
                }
            }
        }
        catch (Exception e)
        {
            throw ErrorFactory.create("parseTokens", "Failed to parse token {0}, {1}.",
                    new Object[]{"Tokens", ExceptionFormatter.format(e)});
        }
    }

    /**
     * Decodes an NBCROW. A null bitmap with one bit per column comes first. A column whose bit is
     * set gets null and consumes no bytes; the other columns are read with readValue, and large
     * object columns first skip their text pointer and timestamp.
     */
    public static Token parseNbcRow(TokenReader reader,
                                  ColumnMetadata[] columns,
                                  Object[] currentRow,
                                  long tdsVersion) throws Exception
    {
        final boolean[] nullMap = new boolean[columns.length];
        readNullBitmap(reader, nullMap);
        for (int i = 0; i < columns.length; i++)
        {
            if (!nullMap[i])
            {
                final byte type = columns[i].typeInfo.type;
                // Skips the pointer-length byte plus that many bytes plus 8. For example, a
                // pointer length of 16 skips 24 more bytes.
                if (type == TYPE_TEXT || type == TYPE_NTEXT || type == TYPE_IMAGE)
                {
                    // skip the text pointer and the timestamp
                    reader.readBytes(ValueReaders.readUnsignedByte(reader) + 8);
                }
                currentRow[i] = readValue(reader,
                        tdsVersion, columns[i].typeInfo);
            }
            else
            {
                currentRow[i] = null;
            }
        }
        return new NullBitmapRow(nullMap, currentRow);
    }

    /**
     * Decodes a ROW with no bitmap. Each column's value is read in metadata order and written into
     * currentRow, which is also wrapped in the returned token.
     */
    public static Token parseRow(TokenReader reader,
                                        ColumnMetadata[] metadata,
                                        Object[] currentRow,
                                        long tdsVersion) throws Exception
    {
        for (int i = 0; i < metadata.length; i++)
        {
            final ColumnMetadata column = metadata[i];
            switch (column.typeInfo.type)
            {
            case TYPE_IMAGE:
            case TYPE_TEXT:
            case TYPE_NTEXT:
            {
                // the text pointer length
                final int len = ValueReaders.readUnsignedByte(reader);
                // A zero pointer length marks a null large object value; no pointer, timestamp or
                // data follow.
                if (len == 0)
                {
                    currentRow[i] = null;
                }
                else
                {
                    // skip the text pointer
                    reader.readBytes(len);
                    // skip the timestamp
                    reader.readBytes(8);
                    currentRow[i] = readValue(reader, tdsVersion,
                            column.typeInfo);
                }
                break;
            }
            default:
            {
                currentRow[i] = readValue(reader, tdsVersion,
                        column.typeInfo);
                break;
            }
            }
        }
        return new ReturnValueRow(currentRow);
    }

    /**
     * Reads the SSPI payload with readBVarByte and wraps it in an SspiToken.
     */
    public static Token parseSspi(final TokenReader reader) throws TdsParseException
    {
        try
        {
            final byte[] data = ValueReaders.readBVarByte(reader);
            return new SspiToken(data);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Parses the login reply. Every ErrorToken is collected; if several LOGINACK tokens arrive,
     * the last one is kept. loginAck stays null when none arrives.
     */
    public static ResultBundle parseLoginResponse(TokenReader reader, long tdsVersion) throws OpException
    {
        ArrayList<Token> tokens = new ArrayList<>();
        try
        {
            parseTokens(reader, tokens, tdsVersion);
            ArrayList errors = new ArrayList();
            LoginAckToken loginAck = null;
            for (Token token : tokens)
            {
                if (token instanceof ErrorToken)
                {
                    errors.add((ErrorToken) token);
                }

                if (token instanceof LoginAckToken)
                {
                    loginAck = (LoginAckToken) token;
                }
            }
            return new ResultBundle(loginAck, errors);
        }
        catch (Exception e)
        {
            throw new OpException("Protocol", ExceptionFormatter.format(e));
        }
    }

    /**
     * Reads a DONE token after its type byte, with the same widths writeDone uses: an eight-byte
     * row count from 7.2 on, four bytes before.
     */
    public static DoneToken parseDone(TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            final int status = ValueReaders.readUnsignedShort(reader);
            final int currentCommand = ValueReaders.readUnsignedShort(reader);
            long rowCount;
            if (tdsVersion >= TDS_VERSION_72)
            {
                rowCount = ValueReaders.readLong(reader);
            }
            else
            {
                rowCount = ValueReaders.readInt(reader);
            }
            return new DoneToken(status, currentCommand, rowCount);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"DONE", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Reads an ERROR token. The line number is read as a signed int from 7.2 on and as an unsigned
     * short before.
     */
    public static ErrorToken parseError(TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            // The two-byte token length is read and dropped, because the fields that follow are
            // read one by one.
            ValueReaders.readUnsignedShort(reader);
            final int number = ValueReaders.readInt(reader);
            final byte state = ValueReaders.readByte(reader);
            final byte severity = ValueReaders.readByte(reader);
            final String text = ValueReaders.readUsVarChar(reader);
            final String server = ValueReaders.readBVarChar(reader);
            final String procedure = ValueReaders.readBVarChar(reader);
            int lineNumber;
            if (tdsVersion >= TDS_VERSION_72)
            {
                lineNumber = ValueReaders.readInt(reader);
            }
            else
            {
                lineNumber = ValueReaders.readUnsignedShort(reader);
            }

            return new ErrorToken(number, state, severity, text,
                    server, procedure, lineNumber);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"ERROR", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Same layout as parseError, except that the 7.2+ line number is read as an unsigned int into
     * a long.
     */
    public static InfoToken parseInfo(TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            ValueReaders.readUnsignedShort(reader);
            final int number = ValueReaders.readInt(reader);
            final byte state = ValueReaders.readByte(reader);
            final byte severity = ValueReaders.readByte(reader);
            final String text = ValueReaders.readUsVarChar(reader);
            final String server = ValueReaders.readBVarChar(reader);
            final String procedure = ValueReaders.readBVarChar(reader);

            long lineNumber;
            if (tdsVersion >= TDS_VERSION_72)
            {
                lineNumber = ValueReaders.readUnsignedInt(reader);
            }
            else
            {
                lineNumber = ValueReaders.readUnsignedShort(reader);
            }

            return new InfoToken(number, state, severity, text, server,
                    procedure, lineNumber);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"INFO", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Reads an ENVCHANGE token: its length, its type, and then the new and old values in a form
     * that depends on the type. Where only one side is present, the other is a single zero length
     * byte, which is read and dropped. Types with no branch here leave both values null.
     */
    public static EnvChangeToken parseEnvChange(TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            final int length = ValueReaders.readUnsignedShort(reader);
            final byte envType = ValueReaders.readByte(reader);

            Object newValue = null;
            Object oldValue = null;
            boolean done = false;

            if (envType == ENV_DATABASE)
            {
                newValue = ValueReaders.readBVarChar(reader);
                oldValue = ValueReaders.readBVarChar(reader);
                done = true;
            }
            else if (envType == ENV_LANGUAGE)
            {
                newValue = ValueReaders.readBVarChar(reader);
                oldValue = ValueReaders.readBVarChar(reader);
                done = true;
            }
            else if (envType == ENV_CHARSET)
            {
                newValue = ValueReaders.readBVarChar(reader);
                oldValue = ValueReaders.readBVarChar(reader);
                done = true;
            }
            else if (envType == ENV_PACKET_SIZE)
            {
                newValue = ValueReaders.readBVarChar(reader);
                oldValue = ValueReaders.readBVarChar(reader);
                done = true;
            }
            else if (envType == ENV_SORT_LOCALE)
            {
                newValue = ValueReaders.readBVarChar(reader);
                // For sort locale and sort flags, only the new value is a string; the old value is
                // just its length byte.
                ValueReaders.readByte(reader);
                done = true;
            }
            else if (envType == ENV_SORT_FLAGS)
            {
                newValue = ValueReaders.readBVarChar(reader);
                ValueReaders.readByte(reader);
                done = true;
            }
            else if (envType == ENV_SQL_COLLATION)
            {
                newValue = ValueReaders.readBVarByte(reader);
                oldValue = ValueReaders.readBVarByte(reader);
                done = true;
            }

            // From 7.2 on, the transaction kinds carry binary descriptors. The new side is filled
            // for begin, defect, promote and manager address; the old side for commit, rollback,
            // enlist and ended.
            if (tdsVersion >= TDS_VERSION_72)
            {
                if (envType == ENV_BEGIN_TRANSACTION)
                {
                    newValue = ValueReaders.readBVarByte(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_COMMIT_TRANSACTION)
                {
                    ValueReaders.readByte(reader);
                    oldValue = ValueReaders.readBVarByte(reader);
                    done = true;
                }
                else if (envType == ENV_ROLLBACK_TRANSACTION)
                {
                    ValueReaders.readByte(reader);
                    oldValue = ValueReaders.readBVarByte(reader);
                    done = true;
                }
                else if (envType == ENV_ENLIST_DTC)
                {
                    ValueReaders.readByte(reader);
                    oldValue = ValueReaders.readBVarByte(reader);
                    done = true;
                }
                else if (envType == ENV_DEFECT_TRANSACTION)
                {
                    newValue = ValueReaders.readBVarByte(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_LOG_SHIPPING)
                {
                    newValue = ValueReaders.readBVarChar(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_PROMOTE_TRANSACTION)
                {
                    newValue = ValueReaders.readBVarByte(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_TRANSACTION_MANAGER_ADDRESS)
                {
                    newValue = ValueReaders.readBVarByte(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_TRANSACTION_ENDED)
                {
                    ValueReaders.readByte(reader);
                    oldValue = ValueReaders.readBVarByte(reader);
                    done = true;
                }
                else if (envType == ENV_RESET_ACK)
                {
                    // A reset acknowledgement has both sides empty, so two length bytes are
                    // consumed and both values stay null.
                    ValueReaders.readByte(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
                else if (envType == ENV_USER_INSTANCE)
                {
                    newValue = ValueReaders.readBVarChar(reader);
                    ValueReaders.readByte(reader);
                    done = true;
                }
            }

            if (tdsVersion >= TDS_VERSION_74 && envType == ENV_ROUTING)
            {
                // Routing, from 7.4 on: a two-byte routing data length (dropped), a protocol byte,
                // a two-byte port and the server name. The two bytes after them are the empty old
                // value.
                ValueReaders.readUnsignedShort(reader);
                byte protocol = ValueReaders.readByte(reader);
                int port = ValueReaders.readUnsignedShort(reader);
                String server = ValueReaders.readUsVarChar(reader);
                newValue = new FeatureAckInfo(protocol, port, server);
                ValueReaders.readByte(reader);
                ValueReaders.readByte(reader);
                done = true;
            }
            return new EnvChangeToken(length, envType, oldValue, newValue);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"ENVCHANGE", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Reads a LOGINACK token: a length (dropped), the interface byte, an unsigned four-byte TDS
     * version, the program name and four raw program version bytes.
     */
    public static LoginAckToken parseLoginAck(final TokenReader reader) throws TdsParseException
    {
        try
        {
            ValueReaders.readUnsignedShort(reader);
            final byte interfaceType = ValueReaders.readByte(reader);
            final long tdsVersion = ValueReaders.readUnsignedInt(reader);
            final String programName = ValueReaders.readBVarChar(reader);
            final byte[] programVersion = new byte[4];
            programVersion[0] = ValueReaders.readByte(reader);
            programVersion[1] = ValueReaders.readByte(reader);
            programVersion[2] = ValueReaders.readByte(reader);
            programVersion[3] = ValueReaders.readByte(reader);
            return new LoginAckToken(interfaceType, tdsVersion, programName, programVersion);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ErrorFactory.format("Failed to parse token {0}, {1}.",
                    new Object[]{"LOGINACK", ExceptionText.describe(ex)}));
        }
    }

    /**
     * Reads COLMETADATA into one ColumnMetadata per column. For IMAGE, TEXT and NTEXT columns a
     * table name sits between TYPE_INFO and the column name.
     */
    public static ColMetadataToken parseColMetadata(final TokenReader reader, final long tdsVersion) throws OpException
    {
        try
        {
            final int numColumns = ValueReaders.readUnsignedShort(reader);
            final ColumnMetadata[] columns = new ColumnMetadata[numColumns];
            final boolean isTds72 = tdsVersion >= TDS_VERSION_72;
            for (int i = 0; i < numColumns; i++)
            {
                long userType;
                if (isTds72)
                {
                    userType = ValueReaders.readUnsignedInt(reader);
                }
                else
                {
                    userType = ValueReaders.readUnsignedShort(reader);
                }
                final int flags = ValueReaders.readUnsignedShort(reader);
                final TypeInfo type = parseTypeInfo(reader, tdsVersion);
                String[] tableNameParts = null;
                if (type.type == TYPE_TEXT
                        || type.type == TYPE_NTEXT
                        || type.type == TYPE_IMAGE)
                {
                    // From 7.2 on, the part count is read from the stream; before 7.2 exactly one
                    // part is read, matching the single joined name that writeColumnFields writes.
                    final byte numParts = isTds72 ? ValueReaders.readByte(reader) : 1;
                    tableNameParts = new String[numParts];
                    for (int j = 0; j < numParts; j++)
                    {
                        tableNameParts[j] = ValueReaders.readUsVarChar(reader);
                    }
                }
                final String colName = ValueReaders.readBVarChar(reader);
                columns[i] = new ColumnMetadata(userType, flags,
                        type, tableNameParts, colName);
            }
            return new ColMetadataToken(columns);
        }
        catch (Exception ex)
        {
            throw ErrorFactory.create("parse_COLMETADATA", "Failed to parse token {0}, {1}.",
                    new Object[]{"COLMETADATA", ExceptionFormatter.format(ex)});
        }
    }

    /**
     * Same as parseColMetadata, except that the part count byte is always read, whatever the
     * version. There is no try here, so exceptions propagate as thrown.
     */
    public static Token parseAltColMetadata(final TokenReader reader, final long tdsVersion) throws Exception
    {
        final int numColumns = ValueReaders.readUnsignedShort(reader);
        final ColumnMetadata[] columns = new ColumnMetadata[numColumns];
        final boolean isTds72 = tdsVersion >= TDS_VERSION_72;
        for (int i = 0; i < numColumns; i++)
        {
            long userType;
            if (isTds72)
            {
                userType = ValueReaders.readUnsignedInt(reader);
            }
            else
            {
                userType = ValueReaders.readUnsignedShort(reader);
            }
            final int flags = ValueReaders.readUnsignedShort(reader);
            final TypeInfo type = parseTypeInfo(reader, tdsVersion);
            String[] tableNameParts = null;
            if (type.type == TYPE_TEXT
                    || type.type == TYPE_NTEXT
                    || type.type == TYPE_IMAGE)
            {
                final byte numParts = ValueReaders.readByte(reader);
                tableNameParts = new String[numParts];
                for (int j = 0; j < numParts; j++)
                {
                    tableNameParts[j] = ValueReaders.readUsVarChar(reader);
                }
            }
            final String colName = ValueReaders.readBVarChar(reader);
            columns[i] = new ColumnMetadata(userType, flags, type,
                    tableNameParts, colName);
        }
        return new ColMetadataAltToken(columns);
    }

    /**
     * Unpacks one null flag per column, least significant bit first, from ceil(n / 8) bytes. For
     * example, 10 columns read 2 bytes: the first gives flags 0 to 7, and bits 0 and 1 of the
     * second give flags 8 and 9. Higher bits of the last byte are ignored.
     */
    public static void readNullBitmap(final TokenReader reader, final boolean[] nullBitMap) throws OpException
    {
        try
        {
            final int bytesToRead = (nullBitMap.length + 7) / 8;
            final byte[] bitMap = reader.readBytes(bytesToRead);
            int bit = 0;
            for (int i = 0; i < bytesToRead - 1; i++)
            {
                byte current = bitMap[i];
                nullBitMap[bit] = (current & 0x01) > 0;
                nullBitMap[bit + 1] = ((current >>> 1) & 0x01) > 0;
                nullBitMap[bit + 2] = ((current >>> 2) & 0x01) > 0;
                nullBitMap[bit + 3] = ((current >>> 3) & 0x01) > 0;
                nullBitMap[bit + 4] = ((current >>> 4) & 0x01) > 0;
                nullBitMap[bit + 5] = ((current >>> 5) & 0x01) > 0;
                nullBitMap[bit + 6] = ((current >>> 6) & 0x01) > 0;
                nullBitMap[bit + 7] = ((current >>> 7) & 0x01) > 0;
                bit += 8;
            }
            byte current = bitMap[bytesToRead - 1];
            while (bit < nullBitMap.length)
            {
                nullBitMap[bit] = (current & 0x01) > 0;
                current >>>= 1;
                bit++;
            }
        }
        catch (Exception e)
        {
            throw new OpException("Protocol", ExceptionText.describe(e));
        }
    }

    /**
     * Reads one RPC parameter: its name, its status flags and, unless it is a table-valued
     * parameter, its type info and its value.
     */
    public static ColumnInfo parseRpcParameter(final ByteStringDecoder reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            ColumnInfo parameter = new ColumnInfo();
            parameter.name = ValueReaders.readBVarChar(reader);
            parameter.status = (byte) reader.readUnsignedByte();
            // a table-valued parameter (TVP) has no TYPE_INFO to read here
            boolean noMetadata = false;
            if (tdsVersion >= TDS_VERSION_73A)
            {
                // Mark, read one byte, and reset unless it is the TVP byte. For a TVP the byte
                // stays consumed, and typeInfo and value are left unset.
                reader.mark();
                noMetadata = ((byte) reader.readUnsignedByte() == TYPE_TVP);
                if (!noMetadata)
                {
                    reader.reset();
                }
            }
            if (!noMetadata)
            {
                parameter.typeInfo = parseTypeInfo(reader, tdsVersion);
                parameter.value = readColumnValue(reader, tdsVersion,
                        parameter.typeInfo.type, parameter.typeInfo.collation, (int) parameter.typeInfo.maxLength,
                        parameter.typeInfo.precision, parameter.typeInfo.scale);
            }
            return parameter;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads a TYPE_INFO and returns a TypeInfo holding the type byte plus whatever length,
     * collation, precision, scale or extra info follows it for that type.
     */
    public static TypeInfo parseTypeInfo(final TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            final TypeInfo type = new TypeInfo();
            final byte colType = (byte) reader.readUnsignedByte();
            type.type = colType;
            switch (colType)
            {
            case TYPE_BIGVARBINARY:
                type.maxLength = reader.readUnsignedShort();
                break;
            case TYPE_BIGVARCHAR:
                type.maxLength = reader.readUnsignedShort();
                type.collation = readCollation(reader, tdsVersion);
                break;
            case TYPE_BIGBINARY:
                type.maxLength = reader.readUnsignedShort();
                break;
            case TYPE_BIGCHAR:
                type.maxLength = reader.readUnsignedShort();
                type.collation = readCollation(reader, tdsVersion);
                break;
            case TYPE_NVARCHAR:
                type.maxLength = reader.readUnsignedShort();
                type.collation = readCollation(reader, tdsVersion);
                break;
            case TYPE_NCHAR:
                type.maxLength = reader.readUnsignedShort();
                type.collation = readCollation(reader, tdsVersion);
                break;
            // UDT and XML carry extra info only from 7.2 on; before that, the type byte stands
            // alone.
            case TYPE_UDT:
                if (tdsVersion >= TDS_VERSION_72)
                {
                    type.udtInfo = parseUdtInfo(reader, tdsVersion);
                }
                break;
            case TYPE_XML:
                if (tdsVersion >= TDS_VERSION_72)
                {
                    type.xmlInfo = parseXmlInfo(reader, tdsVersion);
                }
                break;
            case TYPE_NULL:
            case TYPE_INT1:
            case TYPE_BIT:
            case TYPE_INT2:
            case TYPE_INT4:
            case TYPE_DATETIME4:
            case TYPE_FLT4:
            case TYPE_MONEY:
            case TYPE_DATETIME:
            case TYPE_FLT8:
            case TYPE_MONEY4:
            case TYPE_INT8:
                break;
            case TYPE_IMAGE:
                type.maxLength = reader.readInt();
                break;
            case TYPE_TEXT:
                type.maxLength = reader.readInt();
                type.collation = readCollation(reader, tdsVersion);
                break;
            case TYPE_GUID:
                type.maxLength = reader.readUnsignedByte();
                break;
            case TYPE_VARBINARY:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("VARBINARYTYPE"));
            case TYPE_INTN:
                type.maxLength = reader.readUnsignedByte();
                break;
            case TYPE_VARCHAR:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("VARCHARTYPE"));
            case TYPE_DATEN:
                // DATEN sends no length; its value is always 3 bytes.
                type.maxLength = 3L;
                break;
            case TYPE_TIMEN:
                type.scale = (short) reader.readUnsignedByte();
                // The length is derived from the scale. For example, TIMEN scale 7 gives 5 and
                // DATETIME2N scale 3 gives 7.
                type.maxLength = getScaledLength(colType, (byte) type.scale);
                break;
            case TYPE_DATETIME2N:
                type.scale = (short) reader.readUnsignedByte();
                type.maxLength = getScaledLength(colType, (byte) type.scale);
                break;
            case TYPE_DATETIMEOFFSETN:
                // Only the scale is stored here; maxLength is not set for this type.
                type.scale = (short) reader.readUnsignedByte();
                break;
            case TYPE_BINARY:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("BINARYTYPE"));
            case TYPE_CHAR:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("CHARTYPE"));
            case TYPE_DECIMAL:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("DECIMALTYPE"));
            case TYPE_NUMERIC:
                throw new TdsParseException(0, ResourceMessages.unsupportedType("NUMERICTYPE"));
            case TYPE_SSVARIANT:
                type.maxLength = reader.readInt();
                break;
            case TYPE_NTEXT:
                type.maxLength = reader.readInt();
                type.collation = readCollation(reader, tdsVersion);
                break;
            case TYPE_BITN:
                type.maxLength = reader.readUnsignedByte();
                break;
            case TYPE_DECIMALN:
                type.maxLength = reader.readUnsignedByte();
                type.precision = (short) reader.readUnsignedByte();
                type.scale = (short) reader.readUnsignedByte();
                break;
            case TYPE_NUMERICN:
                type.maxLength = reader.readUnsignedByte();
                type.precision = (short) reader.readUnsignedByte();
                type.scale = (short) reader.readUnsignedByte();
                break;
            case TYPE_FLTN:
                type.maxLength = reader.readUnsignedByte();
                break;
            case TYPE_MONEYN:
                type.maxLength = reader.readUnsignedByte();
                break;
            case TYPE_DATETIMN:
                type.maxLength = reader.readUnsignedByte();
                break;
            default:
                // Unknown type bytes throw with code 0, then are rewrapped with code 1 by this
                // method's catch.
                throw new TdsParseException(0, ResourceMessages.unknownType(colType));
            }
            return type;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Unpacks TypeInfo for readValueData.
     */
    public static Object readValue(final TokenReader reader,
                                        final long tdsVersion,
                                        final TypeInfo type) throws Exception
    {
        return readValueData(reader,
                tdsVersion, type.type, type.collation, (int) type.maxLength, type.precision,
                type.scale);
    }

    /**
     * Decodes one value by type byte, delegating to ValueReaders. A type byte with no case returns
     * null without reading anything.
     */
    public static Object readValueData(final TokenReader reader,
                                          final long tdsVersion,
                                          final byte typeToken,
                                          final CharsetCodec collation,
                                          final int maxLen,
                                          final short precision,
                                          final short scale) throws Exception
    {
        switch (typeToken)
        {
        case TYPE_BIGVARBINARY:
            // From 7.2 on, a maximum length of 0xFFFF marks a max-sized value sent as PLP chunks.
            // readPlp gathers the chunks, and its null result is passed on as null. The varchar
            // and nvarchar branches below use the same test.
            if (maxLen == 0xFFFF && tdsVersion >= TDS_VERSION_72)
            {
                return ValueReaders.readPlp(reader);
            }
            return ValueReaders.readBigVarBinary(reader, tdsVersion, maxLen);
        case TYPE_BIGVARCHAR:
            if (maxLen == 0xFFFF && tdsVersion >= TDS_VERSION_72)
            {
                byte[] bytes = ValueReaders.readPlp(reader);
                return bytes == null ? null : collation.decode(bytes, 0, bytes.length);
            }
            return ValueReaders.readBigVarChar(reader, collation);
        case TYPE_BIGBINARY:
            return ValueReaders.readBigBinary(reader);
        case TYPE_BIGCHAR:
            return ValueReaders.readBigChar(reader, collation);
        case TYPE_NVARCHAR:
            if (maxLen == 0xFFFF && tdsVersion >= TDS_VERSION_72)
            {
                byte[] bytes = ValueReaders.readPlp(reader);
                return bytes == null ? null : ByteStringDecoder.decodeString(bytes, 0, bytes.length, Charsets.UTF_16LE);
            }
            return ValueReaders.readNVarChar(reader);
        case TYPE_NCHAR:
            return ValueReaders.readNChar(reader);
        case TYPE_UDT:
            if (tdsVersion >= TDS_VERSION_72)
            {
                return ValueReaders.readPlp(reader);
            }
            return ValueReaders.readUdt(reader);
        case TYPE_XML:
            if (tdsVersion >= TDS_VERSION_72)
            {
                byte[] bytes = ValueReaders.readPlp(reader);
                return bytes == null ? null : ByteStringDecoder.decodeString(bytes, 0, bytes.length, Charsets.UTF_16LE);
            }
            return ValueReaders.readXml(reader);
        case TYPE_NULL:
            return ValueReaders.readNull(reader);
        case TYPE_IMAGE:
            return ValueReaders.readImage(reader);
        case TYPE_TEXT:
            return ValueReaders.readText(reader, collation);
        case TYPE_GUID:
            return ValueReaders.readGuid(reader);
        case TYPE_VARBINARY:
            return ValueReaders.readVarBinary(reader);
        case TYPE_INTN:
            return ValueReaders.readIntN(reader);
        case TYPE_VARCHAR:
            return ValueReaders.readVarChar(reader);
        case TYPE_DATEN:
            return ValueReaders.readDate(reader);
        case TYPE_TIMEN:
            return ValueReaders.readTime(reader, scale);
        case TYPE_DATETIME2N:
            return ValueReaders.readDateTime2(reader, scale);
        case TYPE_DATETIMEOFFSETN:
            return ValueReaders.readDateTimeOffset(reader, scale);
        case TYPE_BINARY:
            return ValueReaders.readBinary(reader);
        case TYPE_CHAR:
            return ValueReaders.readChar(reader);
        case TYPE_INT1:
            return ValueReaders.readInt1(reader);
        case TYPE_BIT:
            return ValueReaders.readBit(reader);
        case TYPE_INT2:
            return ValueReaders.readInt2(reader);
        case TYPE_DECIMAL:
        case TYPE_NUMERIC:
            return ValueReaders.readDecimal(reader);
        case TYPE_INT4:
            return ValueReaders.readInt4(reader);
        case TYPE_DATETIME4:
            return ValueReaders.readSmallDateTime(reader);
        case TYPE_FLT4:
            return ValueReaders.readReal(reader);
        case TYPE_MONEY:
            return ValueReaders.readMoney(reader);
        case TYPE_DATETIME:
            return ValueReaders.readDateTime(reader);
        case TYPE_FLT8:
            return ValueReaders.readFloat(reader);
        case TYPE_SSVARIANT:
            return ValueReaders.readVariant(reader);
        case TYPE_NTEXT:
            return ValueReaders.readNText(reader);
        case TYPE_BITN:
            return ValueReaders.readBitN(reader);
        case TYPE_DECIMALN:
        case TYPE_NUMERICN:
            return ValueReaders.readDecimalN(reader, precision, scale);
        case TYPE_FLTN:
            return ValueReaders.readFloatN(reader);
        case TYPE_MONEYN:
            return ValueReaders.readMoneyN(reader);
        case TYPE_DATETIMN:
            return ValueReaders.readDateTimeN(reader);
        case TYPE_MONEY4:
            return ValueReaders.readSmallMoney(reader);
        case TYPE_INT8:
            return ValueReaders.readInt8(reader);
        default:
            return null;
        }
    }

    /**
     * Inverse of writeCollation: four big-endian bytes shifted up by 8, then the fifth byte in the
     * low bits. For example, 09 04 D0 00 34 gives 0x0904D00034, which is passed to
     * CollationFactory.fromValue.
     */
    public static CharsetCodec readCollation(final TokenReader reader,
                                                    final long tdsVersion) throws TdsParseException
    {
        try
        {
            long value = (((long) reader.readIntBigEndian()) << 8)
                    | reader.readUnsignedByte() & 0xffffffff;
            return CollationFactory.fromValue(value);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads UDT info: a two-byte maximum size, then the database, schema and type names as
     * B_VARCHAR, and the assembly name as US_VARCHAR. The result is returned as a
     * FedAuthInfoToken.
     */
    public static FedAuthInfoToken parseUdtInfo(final TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            final int maxByteSize = ValueReaders.readUnsignedShort(reader);
            final String databaseName = ValueReaders.readBVarChar(reader);
            final String schemaName = ValueReaders.readBVarChar(reader);
            final String typeName = ValueReaders.readBVarChar(reader);
            final String assemblyName = ValueReaders.readUsVarChar(reader);
            return new FedAuthInfoToken(maxByteSize, databaseName, schemaName, typeName,
                    assemblyName);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads XML info. A schema-present byte of 1 is followed by the database, owning schema and
     * schema collection names; any other value leaves all three null.
     */
    public static FedAuthAckToken parseXmlInfo(final TokenReader reader, final long tdsVersion) throws TdsParseException
    {
        try
        {
            final byte schemaPresent = ValueReaders.readByte(reader);
            if (schemaPresent == (byte) 0x1)
            {
                final String databaseName = ValueReaders.readBVarChar(reader);
                final String owningSchema = ValueReaders.readBVarChar(reader);
                final String schemaCollection = ValueReaders.readUsVarChar(reader);
                return new FedAuthAckToken(schemaPresent, databaseName, owningSchema, schemaCollection);
            }
            return new FedAuthAckToken(schemaPresent, null, null, null);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Reads the ALL_HEADERS total length, the first header's length and its type. Type 2 has an
     * eight-byte descriptor and a four-byte request count, which fills a headerLength of 18 (4 + 2
     * + 8 + 4). Any other type reads headerLength - 6 raw bytes. Only the first header is parsed.
     */
    public static FeatureExtData parseAllHeaders(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            final FeatureExtData header = new FeatureExtData();
            header.totalLength = reader.readInt();
            header.headerLength = reader.readInt();

            header.type = reader.readUnsignedShort();
            switch (header.type)
            {
            case 2:
            {
                header.transactionDescriptor = reader.readLong();
                header.outstandingRequestCount = reader.readInt();
                break;
            }
            default:
            {
                header.data = reader.readBytes((int) header.headerLength - 4 - 2);
                break;
            }
            }
            return header;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Decodes an RPC parameter value. For IMAGE, TEXT and NTEXT it first checks a four-byte null
     * marker and may skip a text pointer and timestamp, then defers to readValueData.
     */
    public static Object readColumnValue(final ByteStringDecoder reader,
                                         final long tdsVersion,
                                         final byte typeToken,
                                         final CharsetCodec collation,
                                         final int maxLen,
                                         final short precision,
                                         final short scale) throws TdsParseException
    {
        try
        {
            switch (typeToken)
            {
            case TYPE_IMAGE:
            case TYPE_TEXT:
            case TYPE_NTEXT:
            {
                reader.mark();
                // A four-byte -1 marks a null large object; it stays consumed and null is
                // returned. Any other value is re-read after the reset.
                if (reader.readInt() == -1)
                {
                    return null;
                }
                reader.reset();
                // The pointer and timestamp are skipped only when maxLen equals the maximum
                // writeTypeInfoFields writes for that type; IMAGE never skips here.
                if (typeToken == TYPE_NTEXT
                        && maxLen == 2147483646)
                {
                    skipTextPointer(reader);
                    skipTimestamp(reader);
                }
                else if (typeToken == TYPE_TEXT
                        && maxLen == Integer.MAX_VALUE)
                {
                    skipTextPointer(reader);
                    skipTimestamp(reader);
                }
                break;
            }
            default:
                break;
            }

            return readValueData(reader, tdsVersion, typeToken, collation, maxLen,
                    precision, scale);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Parses a transaction manager request: ALL_HEADERS, a two-byte request type, then the fields
     * for that type.
     */
    public static SqlVariant parseTransactionManagerRequest(final ByteStringDecoder reader, final long tdsVersion) throws TdsParseException
    {
        SqlVariant request = new SqlVariant();
        // This parse is outside the try, so its TdsParseException propagates unchanged.
        request.header = parseAllHeaders(reader);

        try
        {
            request.requestType = (short) reader.readUnsignedShort();
            switch (request.requestType)
            {
            case TM_GET_DTC_ADDRESS:
            case TM_PROPAGATE_TRANSACTION:
            {
                request.value = ValueReaders.readUsVarByte(reader);
                break;
            }
            case TM_BEGIN_TRANSACTION:
            {
                request.isolationLevel = (byte) reader.readUnsignedByte();
                request.data = ValueReaders.readBVarByte(reader);
                break;
            }
            case TM_PROMOTE_TRANSACTION:
            {
                break;
            }
            case TM_COMMIT_TRANSACTION:
            case TM_ROLLBACK_TRANSACTION:
            {
                request.data = ValueReaders.readBVarByte(reader);
                request.flags = (byte) reader.readUnsignedByte();
                // When bit 0 of the flags is set, an isolation level and a second descriptor
                // follow, and that second descriptor replaces request.data.
                if ((request.flags & 0x01) == 0x01)
                {
                    request.isolationLevel = (byte) reader.readUnsignedByte();
                    request.data = ValueReaders.readBVarByte(reader);
                }
                break;
            }
            case TM_SAVE_TRANSACTION:
            {
                request.data = ValueReaders.readBVarByte(reader);
                break;
            }
            default:
            {
                throw new TdsParseException(1, ResourceMessages.unknownTransactionRequestType(request.requestType));
            }
            }
            return request;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    // reverses the password obfuscation: XOR each byte with 0xA5, then swap its nibbles
    public static String decodePassword(final byte[] encoded) throws IOException
    {
        byte[] decoded = new byte[encoded.length];
        // Works on UTF-16LE byte pairs, so encoded.length is expected to be even. For example,
        // bytes B1 A5 decode to 41 00, the string "A".
        for (int i = 0; i < encoded.length; i += 2)
        {
            byte low = (byte) (encoded[i] ^ 0xa5);
            byte high = (byte) (encoded[i + 1] ^ 0xa5);
            decoded[i] = (byte) (((low & 0x0f) << 4) | ((low & 0xf0) >>> 4));
            decoded[i + 1] = (byte) (((high & 0x0f) << 4) | ((high & 0xf0) >>> 4));
        }

        return ByteStringDecoder.decodeString(decoded, 0, decoded.length,
                Charsets.UTF_16LE);
    }

    /**
     * Reads the pointer-length byte and skips that many bytes; a length of 0 skips nothing more.
     */
    public static void skipTextPointer(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            reader.skip(reader.readUnsignedByte());
        }
        catch (Exception ex)
        {
            throw new TdsParseException(0, ExceptionText.describe(ex));
        }
    }

    /**
     * Skips the eight timestamp bytes that follow a text pointer.
     */
    public static void skipTimestamp(final ByteStringDecoder reader) throws TdsParseException
    {
        try
        {
            reader.skip(8);
        }
        catch (Exception ex)
        {
            throw new TdsParseException(0, ExceptionText.describe(ex));
        }
    }

    /**
     * Builds a TypeInfo with only the type set; nothing is read from reader.
     */
    private static TypeInfo newFixedTypeInfo(final ByteStringDecoder reader, final byte colType, final long tdsVersion)
            throws TdsParseException
    {
        try
        {
            TypeInfo type = new TypeInfo();
            type.type = colType;
            return type;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Builds a TypeInfo whose maxLength comes from a one-byte length.
     */
    private static TypeInfo newByteLengthTypeInfo(final ByteStringDecoder reader, final byte colType, final long tdsVersion)
            throws TdsParseException
    {
        try
        {
            TypeInfo type = new TypeInfo();
            type.type = colType;
            type.maxLength = reader.readUnsignedByte();
            return type;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Builds a TypeInfo whose maxLength comes from a two-byte length.
     */
    private static TypeInfo newShortLengthTypeInfo(final ByteStringDecoder reader, final byte colType, final long tdsVersion)
            throws TdsParseException
    {
        try
        {
            TypeInfo type = new TypeInfo();
            type.type = colType;
            type.maxLength = reader.readUnsignedShort();
            return type;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    /**
     * Builds a TypeInfo whose maxLength comes from a four-byte length.
     */
    private static TypeInfo newIntLengthTypeInfo(final ByteStringDecoder reader, final byte colType, final long tdsVersion)
            throws TdsParseException
    {
        try
        {
            TypeInfo type = new TypeInfo();
            type.type = colType;
            type.maxLength = reader.readInt();
            return type;
        }
        catch (Exception ex)
        {
            throw new TdsParseException(1, ExceptionText.describe(ex));
        }
    }

    // value length of the time based types for the given scale
    public static byte getScaledLength(final byte colType, final byte scale)
            throws TdsParseException
    {
        try
        {
            // For example, TIMEN scale 3 gives 4 and DATETIME2N scale 7 gives 8. A scale outside 0
            // to 7 throws ArrayIndexOutOfBoundsException. That exception, like the unknown-type
            // one, is replaced in the catch by an invalid-type-info error.
            switch (colType)
            {
            case TYPE_TIMEN:
                return TIME_LENGTHS[scale];
            case TYPE_DATETIME2N:
                return DATETIME2_LENGTHS[scale];
            case TYPE_DATETIMEOFFSETN:
                return DATETIMEOFFSET_LENGTHS[scale];
            default:
                throw new TdsParseException(1, ResourceMessages.unknownType(colType));
            }
        }
        catch (Exception e)
        {
            throw new TdsParseException(1, ResourceMessages.invalidTypeInfo("TIMENTYPE/DATETIME2NTYPE/DATETIMEOFFSETNTYPE"));
        }
    }

    // password obfuscation of the login packet: XOR and swap the nibbles of every byte
    private static String encodePassword(String password)
    {
        // Worked example for 'A' (0x0041): 0x0041 ^ 0x5a5a = 0x5a1b, and swapping nibbles within
        // each byte gives 0xa5b1. As UTF-16LE that is B1 A5, which is each original byte with its
        // nibbles swapped and XORed with 0xA5.
        int xorValue = 0x5a5a;
        int length = password.length();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            int value = password.charAt(i) ^ xorValue;
            chars[i] = (char) (((value >>> 4) & 0x0f0f) | ((value << 4) & 0xf0f0));
        }
        return new String(chars);
    }
}
