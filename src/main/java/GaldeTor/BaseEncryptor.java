package GaldeTor;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the TDS result writers: runs a statement on the channel's driver connection, and
 * writes its columns (COLMETADATA) and rows (ROW or NBCROW) cut into packets.
 */
public abstract class BaseEncryptor {
    /** Per column of the last result: true for the key (MongoDB's _id). */
    protected boolean[] keyColumns = new boolean[0];

    /** The number of rows of the last result built. */
    int lastRowCount;

    public abstract void encode(Channel channel, SqlStatement statement, Object[] parameters) throws TdsParseException;

    public abstract void encodeTrailer(Channel channel, TokenOutputStream buffer, short command, int rowCount) throws TdsParseException;

    protected EncodedContent buildContent(Channel channel, SqlStatement statement, int mode, Encryptor typeMapper, List<KeyValue> parameters) {
        return buildContent(channel, statement, mode, typeMapper, new int[1], parameters);
    }

    /**
     * Runs the statement with the parameters in order (mode 0), or only prepares it and reads its
     * columns (mode 2); rowCount[0] receives the number of rows.
     */
    protected EncodedContent buildContent(Channel channel, SqlStatement statement, int mode, Encryptor typeMapper, int[] rowCount,
            List<KeyValue> parameters) {
        BaseConnection conn = channel.getConnection();
        try (PreparedStatement ps = conn.createClassFactory().createPreparedStatement(statement.getText(), conn)) {
            for (int i = 0; parameters != null && i < parameters.size(); i++) {
                ps.setObject(i + 1, parameters.get(i).getValue());
            }
            channel.setRunningStatement(ps);
            ResultSet rs = mode == 2 ? null : ps.executeQuery();
            ResultSetMetaData md = rs == null ? ps.getMetaData() : rs.getMetaData();
            ColumnMetadata[] columns = new ColumnMetadata[md.getColumnCount()];
            keyColumns = new boolean[columns.length];
            CollectionRef ref = null;
            for (int i = 0; i < columns.length; i++) {
                TypeInfo type = typeMapper.typeOf(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
                int flags = md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : TokenCodec.COLUMN_NULLABLE;
                columns[i] = new ColumnMetadata(0, flags, type, null, md.getColumnLabel(i + 1));
                keyColumns[i] = "_id".equals(md.getColumnName(i + 1));
                if (ref == null && md.getTableName(i + 1).length() > 0) {
                    ref = new CollectionRef(md.getSchemaName(i + 1), md.getTableName(i + 1), null);
                }
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs != null && rs.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    try {
                        TokenCodec.writeTypedValue(new TokenOutputStream(), channel.getTdsVersion(), columns[i].typeInfo, row[i]);
                    } catch (TdsParseException ex) {
                        row[i] = null; // a value its column's type cannot hold ("forty" sampled as integer) goes as NULL
                    }
                }
                rows.add(row);
            }
            rowCount[0] = lastRowCount = rows.size();
            return new EncodedContent(columns, rows, ref);
        } catch (SQLException ex) {
            throw new TdsParseException(4, ExceptionText.getText(ex));
        } finally {
            channel.setRunningStatement(null);
        }
    }

    /** COLMETADATA: the column count, then each column. */
    protected void writeColumns(Channel channel, CollectionRef ref, ColumnMetadata[] columns, TokenOutputStream buffer) throws TdsParseException {
        long tdsVersion = channel.getTdsVersion();
        buffer.write(TokenCodec.TOKEN_COLMETADATA);
        buffer.writeShort(columns.length);
        for (ColumnMetadata c : columns) {
            String[] tableParts = c.tableParts == null && ref != null ? new String[]{ref.getTableName()} : c.tableParts;
            TokenCodec.writeColumn(buffer, tdsVersion, tableParts, c.name, (int) c.userType, c.typeInfo, (short) c.flags);
        }
    }

    /**
     * Writes each row as ROW, or as NBCROW (nulls in a bitmap) when nullBitmap is set and the
     * client speaks TDS 7.3 or later; full packets are sent as the buffer fills. Returns the
     * number of rows written.
     */
    protected int writeBody(Channel channel, EncodedContent content, TokenOutputStream buffer, boolean nullBitmap) throws TdsParseException {
        long tdsVersion = channel.getTdsVersion();
        ColumnMetadata[] columns = content.getColumns();
        boolean nbc = nullBitmap && tdsVersion >= TokenCodec.TDS_VERSION_73A;
        int count = 0;
        for (Object[] row : content.getRows()) {
            if (channel.isDone()) {
                break;
            }
            buffer.write(nbc ? TokenCodec.TOKEN_NBCROW : TokenCodec.TOKEN_ROW);
            if (nbc) {
                byte[] bitmap = new byte[(columns.length + 7) / 8];
                for (int i = 0; i < columns.length; i++) {
                    bitmap[i / 8] |= row[i] == null ? 1 << (i % 8) : 0;
                }
                buffer.write(bitmap);
            }
            for (int i = 0; i < columns.length; i++) {
                if (!nbc || row[i] != null) {
                    TypeInfo t = columns[i].typeInfo;
                    TokenCodec.writeValue(buffer, tdsVersion, t.type, t.collation, (int) t.maxLength, t.precision, t.scale, row[i]);
                }
            }
            count++;
            flushSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, 0);
        }
        return count;
    }

    /** Sends the buffer's whole packets (of packetSize, 0 for the channel's) and keeps the rest. */
    protected void flushSegment(Channel channel, short type, TokenOutputStream buffer, int packetSize) throws TdsParseException {
        int dataSize = (packetSize > 0 ? packetSize : channel.getPacketSize()) - TokenCodec.PACKET_HEADER_SIZE;
        byte[] bytes = buffer.toByteArray();
        int sent = 0;
        try {
            for (; bytes.length - sent > dataSize; sent += dataSize) {
                channel.send(type, bytes, sent, dataSize, false);
            }
        } catch (IOException ex) {
            throw new TdsParseException(16, ExceptionText.describe(ex));
        }
        buffer.reset();
        buffer.write(bytes, sent, bytes.length - sent);
    }

    /** Sends the buffer: all of it ending the message when last is set, else its whole packets. */
    protected void writeSegment(Channel channel, short type, TokenOutputStream buffer, boolean last) throws TdsParseException {
        flushSegment(channel, type, buffer, 0);
        if (last) {
            try {
                channel.send(type, buffer.toByteArray(), 0, buffer.size(), true);
            } catch (IOException ex) {
                throw new TdsParseException(16, ExceptionText.describe(ex));
            }
            buffer.reset();
        }
    }
}
