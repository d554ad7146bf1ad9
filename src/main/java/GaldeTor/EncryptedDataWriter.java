/*
 * Writes a statement's result to a Channel as TDS tokens. encode turns the parameters into
 * name/value pairs and gets content and a row count from buildContent. It writes column metadata
 * and rows through encodeContent, then closes with trailer tokens whose command code depends on
 * the query class. encodeMetadata sends only column metadata, table name parts and key-column
 * flags. writeEmptyContent sends only a return status and a final done token. context holds the
 * statement from the last encode or encodeMetadata call, and skipMetadata persists across calls.
 */
package GaldeTor;

import java.sql.Types;
import java.util.ArrayList;

class EncryptedDataWriter extends BaseEncryptor {

    private OutputSink output;

    /**
     * Passed to buildContent on each encode.
     */
    private Encryptor typeMapper;

    private SqlStatement context;

    /**
     * When set, later encode calls send rows without column metadata.
     */
    private boolean skipMetadata = false;

    public EncryptedDataWriter(OutputSink output, Encryptor typeMapper){
        this.output = output;
        this.typeMapper = typeMapper;
    }

    @Override
    public void encode(final Channel channel, final SqlStatement context, Object[] parameters) throws TdsParseException{
        this.context = context;
        // A one-element array lets buildContent hand a row count back, and builtRows[0] is read
        // after the call.
        final int[] builtRows = new int[]{0};

        ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();
        // Null or empty parameters leave an empty list, not null.
        if(null != parameters && parameters.length > 0){
            keyValues = new ArrayList<KeyValue>();
            for(int j = 0; j < parameters.length; j++){
                // Each parameter must be a ColumnInfo; any other object fails this cast before
                // buildContent runs.
                ColumnInfo parameter = (ColumnInfo)parameters[j];
                String name = parameter.name;
                // unnamed parameters take the name of the query attribute at the same position, if there is a query
                if(ExceptionFormatter.isBlank(name) && this.context.getQuery() != null && j < this.context.getQuery().getAttributes().size()){
                    name = this.context.getQuery().getAttributes().get(j).getName();
                }
                Object value = parameter.value;
                keyValues.add(new KeyValue(name, value));
            }
        }
        EncodedContent content = buildContent(channel, context, 0, typeMapper, builtRows, keyValues);
        TokenOutputStream buffer = new TokenOutputStream();
        try{
            int rowCount = builtRows[0];
            // With no columns, no column or body tokens are written and the count stays
            // builtRows[0].
            if(content.getColumns().length > 0){
                // true is passed as the null-bitmap flag to writeBody, and the skipMetadata field
                // decides whether column metadata comes before the rows.
                rowCount = encodeContent(channel, content, buffer, true, skipMetadata);
            }
            if(!channel.isDone()){
                short command = commandFor(context.getQuery());
                // Only the 0xC1 command keeps the count returned by encodeContent. Every other command
                // reports builtRows[0].
                if(command != (short)0xC1){
                    rowCount = builtRows[0];
                }
                encodeTrailer(channel, buffer, command, rowCount);
            }
        }catch(Exception e){
            throw new TdsParseException(4, ExceptionText.describe(e));
        }
    }

    /**
     * Returns the row count from writeBody. Column metadata is written only when skipMetadata is
     * false. Failures are wrapped with code 16.
     */
    protected int encodeContent(Channel channel, EncodedContent content, TokenOutputStream buffer, boolean nullBitmap, boolean skipMetadata) throws TdsParseException {
        int rowCount = 0;

        try{
            channel.setRunningStatement(null);

            if(!skipMetadata){
                writeColumns(channel, content.getTable(), content.getColumns(), buffer);
            }

            rowCount = writeBody(channel, content, buffer, nullBitmap);

            if(!channel.isDone()){
                flushSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, 0);
            }

        }catch(Exception e){
            throw new TdsParseException(16, ExceptionText.describe(e));
        }

        return rowCount;
    }

    @Override
    public void encodeTrailer(final Channel channel, TokenOutputStream buffer, final short command, final int rowCount) throws TdsParseException{
        // All tokens of this trailer are shaped by one TDS version, read before anything is written.
        final long tdsVersion = channel.getTdsVersion();
        // Whatever buffer already holds is sent with flag false before the trailer tokens are
        // appended. The final writeSegment passes true.
        writeSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, false);
        writeTrailerTokens(buffer, tdsVersion, command, rowCount);

        writeSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, true);
    }

    /**
     * Sends column metadata, table names and key flags with a row count of 0 and command 0xC1, and
     * writes no rows.
     */
    public void encodeMetadata(Channel channel, SqlStatement context, Object[] parameters) throws TdsParseException{
        this.context = context;
        EncodedContent content = buildContent(channel, context, 2, typeMapper, null);
        // Stays one element holding null when there is no table or no table name.
        String[] names = new String[1];
        try{
            AbstractQueryBase query = context.getQuery();
            // The query's table is used when a query exists; otherwise the table comes from the
            // built content.
            CollectionRef table = query == null ? content.getTable() : query.getTable();
            if(table != null){
                // With schema "sales", table "orders" and no catalog, names becomes {"sales",
                // "orders"}.
                if(table.getCatalog() != null && table.getSchema() != null && table.getTableName() != null){
                    names = new String[3];
                    names[0] = table.getCatalog();
                    names[1] = table.getSchema();
                    names[2] = table.getTableName();
                }else if(table.getSchema() != null && table.getTableName() != null){
                    names = new String[2];
                    names[0] = table.getSchema();
                    names[1] = table.getTableName();
                }else if(table.getTableName() != null){
                    names = new String[1];
                    names[0] = table.getTableName();
                }
            }
        }catch (Exception e){
            throw new TdsParseException(15, ExceptionText.describe(e));
        }
        TokenOutputStream buffer = new TokenOutputStream();
        final long tdsVersion = channel.getTdsVersion();
        int columnCount = content.getColumns().length;
        try{
            writeColumns(channel, content.getTable(), content.getColumns(), buffer);

            if (names != null) {
                TokenCodec.writeTabName(buffer, tdsVersion, names);
            }

            // keyColumns, an inherited array, must have an entry for each column. With {true,
            // false} the statuses are {8, 0}.
            byte[] statuses = new byte[columnCount];

            for(int i = 0; i < columnCount; i++)
                statuses[i] = keyColumns[i] ? (byte)8 : (byte)0;

            TokenCodec.writeColInfo(buffer, statuses);
            // A metadata-only response always reports command 0xC1 and a row count of 0.
            writeTrailerTokens(buffer, tdsVersion, (short)0xC1, 0);
            writeSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, true);
        }catch(Exception e){ throw new TdsParseException(4, ExceptionText.describe(e)); }
    }

    public void writeEmptyContent(Channel channel) throws TdsParseException{
        final long tdsVersion = channel.getTdsVersion();
        TokenOutputStream buffer = new TokenOutputStream();
        TokenCodec.writeReturnStatus(buffer, 0);
        TokenCodec.writeDoneProc(buffer, tdsVersion, (short)0x0000, (short)0x00E0, 0);
        writeSegment(channel, TokenCodec.PACKET_TABULAR_RESULT, buffer, true);
    }
    public SqlStatement getContext() {
        return context;
    }

    public void setSkipMetadata(boolean skip) {
        skipMetadata = skip;
    }
    /**
     * Writes the closing done/return tokens that follow the content
     */
    private void writeTrailerTokens(TokenOutputStream msg, final long tdsVersion, final short command, final long rowCount) throws TdsParseException{
        TokenCodec.writeDoneInProc(msg, tdsVersion, (short)0x0011, command, rowCount);
        TokenCodec.writeReturnStatus(msg, 0);
        TokenCodec.writeReturnValue(msg, tdsVersion, (short)0x0000, null, (byte)0x01, 0, (short)0, TypeInfo.of((short)Types.INTEGER), 1);
        TokenCodec.writeDoneProc(msg, tdsVersion, (short)0x0000, (short)0x00E0, 0);
    }

    /**
     * Maps the query class to a command code. A NestedTable is checked first, and a null query or
     * any other class gets 0xC1.
     */
    private static short commandFor(AbstractQueryBase query){
        if (query instanceof NestedTable) return (short)0xC1;
        if(query instanceof FunctionQuery) return (short)0xC5;
        if(query instanceof SetQuery) return (short)0xC3;
        if(query instanceof RawQuery){
            return (short)0xC4;
        }
        return (short)0xC1;
    }

}
