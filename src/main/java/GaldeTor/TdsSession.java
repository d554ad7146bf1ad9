/*
 * Serves one client socket of the TDS listener, from the first PRELOGIN until the socket closes.
 * run reads packets and gathers them in a RecordBuffer until a message is complete, then handle
 * dispatches on the packet type. PRELOGIN and LOGIN7 are always answered; every other request
 * needs the connection that login opens. SQL batches and sp_executesql calls both end in execute,
 * which answers SET and SELECT @@ batches itself and passes everything else to
 * EncryptedDataWriter. That writer calls back through send, so tdsVersion, packetSize and
 * packetId, set at login and kept per session, shape every reply.
 */
package GaldeTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One TDS client of the remoting server: reads its packets into messages (RecordBuffer) and
 * answers PRELOGIN, LOGIN7, SQL batches, sp_executesql calls and attentions. Statements run on a
 * driver connection behind the driver's licence check, and EncryptedDataWriter writes their
 * results; session settings (SET ...) and server variables (SELECT @@...) are answered here.
 */
class TdsSession implements Channel, Encryptor, Runnable {
    private static final Pattern SESSION_STATEMENT = Pattern.compile("(?is)\\s*(SET\\s+(?:(?!\\bSET\\b|\\bSELECT\\b).)*|SELECT\\s+@@(\\w+)[\\s;]*)");

    private static final Pattern NAMED_PARAMETER = Pattern.compile("'(?:[^']|'')*'|@\\w+");

    final int spid;

    private final TdsListener listener;

    private final Socket socket;

    private final EncryptedDataWriter writer = new EncryptedDataWriter(this, this);

    /**
     * Replaced at login by the client's version, capped at 7.4. It decides whether a batch carries
     * a header block and how tokens are laid out.
     */
    private long tdsVersion = TokenCodec.TDS_VERSION_74;

    /**
     * Stays 4096 until login accepts a size from the client; it is read through getPacketSize.
     */
    private int packetSize = 4096;

    /**
     * Sequence number of the next packet of a reply; send resets it to 1 after the last packet of
     * each reply.
     */
    private short packetId = 1;

    /**
     * Null until login succeeds; while it is null, handle refuses every request except PRELOGIN
     * and LOGIN7 with error 4060.
     */
    private BaseConnection connection;

    /**
     * Set by close and read by the run loop and by isDone; volatile so a write made on one thread
     * is seen on another.
     */
    private volatile boolean closed;

    /**
     * Only stored here; close also closes it when it is a java.sql.Statement.
     */
    private Object runningStatement;

    TdsSession(TdsListener listener, Socket socket, int spid) {
        this.listener = listener;
        this.socket = socket;
        this.spid = spid;
    }

    /**
     * Byte 2 and 3 of each header give the packet's full length, header included. The loop stops
     * quietly on end of stream, on a length shorter than a header, or once closed is set.
     */
    public void run() {
        RecordBuffer parts = new RecordBuffer();
        try {
            // Before login the read timeout is sessionTimeout seconds; login switches it to
            // inactivityTimeout.
            socket.setSoTimeout(listener.sessionTimeout * 1000);
            InputStream in = socket.getInputStream();
            byte[] header = new byte[TokenCodec.PACKET_HEADER_SIZE];
            while (!closed && readFully(in, header, 0, header.length)) {
                // The length is big-endian. Example: bytes 0x10 0x00 give a 4096-byte packet, of
                // which 4096 - PACKET_HEADER_SIZE bytes are still to be read.
                byte[] packet = new byte[(header[2] & 0xFF) << 8 | (header[3] & 0xFF)];
                System.arraycopy(header, 0, packet, 0, header.length);
                if (packet.length < header.length || !readFully(in, packet, header.length, packet.length - header.length)) {
                    break;
                }
                parts.add(TokenCodec.parsePacket(packet));
                // Only a complete message is handled, so a request split over several packets is
                // merged first.
                if (parts.isLastFinal()) {
                    handle(parts.merge());
                }
            }
        } catch (SocketTimeoutException ex) {
            // A timeout ends the session with a log line but no exception text.
            listener.log(1, MessageResources.ERROR_TIMEOUT);
        } catch (Exception ex) {
            // A read that fails because close already shut the socket is not logged.
            if (!closed) {
                listener.log(1, MessageResources.ERROR_GENERIC, ExceptionText.getText(ex));
            }
        } finally {
            close();
        }
    }

    /**
     * read may return fewer bytes than asked for, so it loops until length bytes have arrived.
     * Returns false only if the stream ends first; a length of 0 returns true at once.
     */
    private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        for (int n; length > 0; offset += n, length -= n) {
            n = in.read(buffer, offset, length);
            if (n < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * One request gets one reply. The type checks run in order, so PRELOGIN and LOGIN7 come before
     * the connection check and every later type is refused until login has set a connection.
     */
    private void handle(ParsedPacket message) throws Exception {
        ByteStringDecoder reader = new ByteStringDecoder(message.payload);
        TokenOutputStream out = new TokenOutputStream();
        if (message.header.type == TokenCodec.PACKET_PRELOGIN) {
            TokenCodec.parsePrelogin(reader);
            TokenCodec.writePrelogin(out, 0x0F000000, (short) 0, false);
            writer.writeSegment(this, TokenCodec.PACKET_TABULAR_RESULT, out, true);
        } else if (message.header.type == TokenCodec.PACKET_LOGIN7) {
            login(TokenCodec.parseLogin7(reader), out);
        } else if (connection == null) {
            fail(out, 4060, MessageResources.ERROR_INVALID_OPERATION);
        } else if (message.header.type == TokenCodec.PACKET_SQL_BATCH) {
            // From TDS 7.2 a batch begins with a header block that parseHeaderedData skips; older
            // clients send only the UTF-16LE text.
            byte[] text = tdsVersion >= TokenCodec.TDS_VERSION_72 ? TokenCodec.parseHeaderedData(reader).data : message.payload;
            execute(new String(text, Charsets.UTF_16LE), null);
        } else if (message.header.type == TokenCodec.PACKET_RPC) {
            call(TokenCodec.parseRpcRequest(reader, tdsVersion), out);
        } else if (message.header.type == TokenCodec.PACKET_ATTENTION) {
            // An attention is acknowledged with a DONE that has the attention bit set; nothing
            // here stops a statement that is running.
            TokenCodec.writeDone(out, tdsVersion, TokenCodec.DONE_ATTENTION, (short) 0, 0);
            writer.writeSegment(this, TokenCodec.PACKET_TABULAR_RESULT, out, true);
        } else {
            fail(out, 50000, MessageResources.ERROR_INVALID_OPERATION);
        }
    }

    /**
     * The order matters: the timeout and negotiated values are set first, then the user, database
     * and connection checks. Each check that fails sends an error and closes the session before
     * any success token is built.
     */
    private void login(LoginResponseData login, TokenOutputStream out) throws Exception {
        socket.setSoTimeout(listener.inactivityTimeout * 1000);
        // The client version is read as unsigned so a high top bit still compares correctly;
        // anything above 7.4 is lowered to 7.4.
        tdsVersion = Math.min(login.tdsVersion & 0xFFFFFFFFL, TokenCodec.TDS_VERSION_74);
        // Example: 8192 is kept, while 100 or 65535 falls back to 4096.
        packetSize = login.packetSize >= 512 && login.packetSize <= 32767 ? login.packetSize : 4096;
        // A blank name picks the first key of listener.databases, which must hold at least one
        // entry; a name that findDatabase cannot resolve gives null and the 4060 error below.
        String database = ExceptionFormatter.isBlank(login.database) ? listener.databases.keySet().iterator().next()
                : listener.findDatabase(login.database);
        if (!listener.checkUser(login.userName, login.password)) {
            fail(out, 18456, MessageResources.format("Login failed for user '{0}'.", login.userName));
            close();
            return;
        }
        if (database == null) {
            fail(out, 4060, MessageResources.format(MessageResources.ERROR_DATABASE_MISSING, login.database));
            close();
            return;
        }
        try {
            connection = listener.connect(database);
        } catch (Exception ex) {
            fail(out, 4060, ExceptionText.getText(ex));
            close();
            return;
        }
        listener.log(2, MessageResources.MSG_USER_CONNECTED, login.userName, socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
        // The success reply is one message: ENVCHANGE for the database, info 5701, collation,
        // LOGINACK, ENVCHANGE for the packet size, then DONE.
        TokenCodec.writeEnvChange(out, TokenCodec.ENV_DATABASE, "master", database);
        TokenCodec.writeInfo(out, tdsVersion, 5701, (byte) 2, (byte) 0,
                MessageResources.format("Changed database context to '{0}'.", database), listener.title, "", 1);
        TokenCodec.writeEnvChangeBytes(out, TokenCodec.ENV_SQL_COLLATION, null, CollationFactory.DEFAULT.getBytes());
        TokenCodec.writeLoginAck(out, tdsVersion, (byte) 1, listener.title, 0x0F000000);
        TokenCodec.writeEnvChange(out, TokenCodec.ENV_PACKET_SIZE, "4096", String.valueOf(packetSize));
        TokenCodec.writeDone(out, tdsVersion, (short) 0, (short) 0, 0);
        writer.writeSegment(this, TokenCodec.PACKET_TABULAR_RESULT, out, true);
    }

    /** sp_executesql: the statement, the parameter definitions, then the values named in the statement. */
    private void call(ColumnList call, TokenOutputStream out) throws Exception {
        // The procedure can be named by its id or, case-insensitively, by name; any other
        // procedure is answered with error 2812 and the session goes on.
        if (call.nameId != TokenCodec.PROC_EXECUTE_SQL && !"sp_executesql".equalsIgnoreCase(call.name)) {
            fail(out, 2812, MessageResources.format("The procedure {0} is not supported.", call.name == null ? call.nameId : call.name));
            return;
        }
        // values without a name take the names of the definitions ("@P0 int, @P1 nvarchar(10)") in order
        Matcher definitions = NAMED_PARAMETER.matcher(call.parameters.length > 1 ? String.valueOf(call.parameters[1].value) : "");
        Map<String, ColumnInfo> values = new HashMap<String, ColumnInfo>();
        for (int i = 2; i < call.parameters.length; i++) {
            // Because of the &&, the definitions matcher moves forward only for unnamed values, so
            // a named value does not use up a definition.
            String name = ExceptionFormatter.isBlank(call.parameters[i].name) && definitions.find() ? definitions.group() : call.parameters[i].name;
            // Names are lowercased so the lookup below ignores case; if two values share a name,
            // the later one wins.
            values.put(String.valueOf(name).toLowerCase(), call.parameters[i]);
        }
        // each named parameter becomes a ? mark, its value taking that place in the parameter list
        List<ColumnInfo> parameters = new ArrayList<ColumnInfo>();
        StringBuffer sql = new StringBuffer();
        // Example: "SELECT * FROM t WHERE a=@P0 AND b='@P0'" with @P0 = 5 becomes "SELECT * FROM t
        // WHERE a=? AND b='@P0'" with parameters [5]. An @name used twice adds its value twice,
        // one for each ? mark; an @name with no value is left in the text.
        Matcher m = NAMED_PARAMETER.matcher(String.valueOf(call.parameters[0].value));
        while (m.find()) {
            ColumnInfo value = values.get(m.group().toLowerCase());
            if (value != null) {
                parameters.add(value);
            }
            // quoteReplacement keeps a $ or \ in the matched text from being read as a group
            // reference.
            m.appendReplacement(sql, Matcher.quoteReplacement(value != null ? "?" : m.group()));
        }
        m.appendTail(sql);
        execute(sql.toString(), parameters.toArray());
    }

    /** Runs a batch: session statements here, anything else on the driver behind its licence check. */
    private void execute(String sql, Object[] parameters) throws Exception {
        TokenOutputStream out = new TokenOutputStream();
        // Taken before the session-statement check so the logged time covers the whole request.
        long start = System.currentTimeMillis();
        if (answerSessionStatements(sql, out)) {
            return;
        }
        try {
            LicenseManager.checkRuntimeKey(15, connection.getClass(), connection.session.getProperty("rtk"), new int[1]);
            writer.encode(this, SqlStatement.parse(sql), parameters);
            listener.log(2, MessageResources.MSG_QUERY_RESULT, "query [" + sql + "]", writer.lastRowCount, System.currentTimeMillis() - start);
        } catch (Exception ex) {
            listener.log(1, MessageResources.ERROR_QUERY_FAILED, ExceptionText.getText(ex));
            fail(out, 50000, ExceptionText.getText(ex));
        }
    }

    /**
     * Answers a batch made only of SET statements (a DONE each) and SELECT @@MAX_PRECISION,
     * @@VERSION or @@SPID (a one-row result each); false for any other batch.
     */
    private boolean answerSessionStatements(String sql, TokenOutputStream out) throws Exception {
        // Trailing blanks are stripped so the loop stops exactly at the end of the last statement.
        String text = sql.stripTrailing();
        Matcher m = SESSION_STATEMENT.matcher(text);
        List<Object[]> answers = new ArrayList<Object[]>();
        // Each match must start where the previous one ended, so any text between statements makes
        // the batch go to the driver instead. Empty text adds no answers and also returns false.
        for (int end = 0; end < text.length(); end = m.end()) {
            if (!m.region(end, text.length()).lookingAt()) {
                return false;
            }
            String variable = m.group(2) == null ? null : m.group(2).toUpperCase();
            if ("MAX_PRECISION".equals(variable)) {
                // Each answer is {type, value}; a null answer stands for a SET, which gets only a
                // DONE.
                answers.add(new Object[]{TypeInfo.of((short) Types.TINYINT), (short) 38});
            } else if ("SPID".equals(variable)) {
                answers.add(new Object[]{TypeInfo.of((short) Types.SMALLINT), (short) spid});
            } else if ("VERSION".equals(variable)) {
                answers.add(new Object[]{TypeInfo.of((short) Types.VARCHAR), listener.title});
            } else if (variable != null) {
                return false;
            } else {
                answers.add(null);
            }
        }
        if (answers.isEmpty()) {
            return false;
        }
        for (int i = 0; i < answers.size(); i++) {
            // Every answer but the last has DONE_MORE set, so the client keeps reading until the
            // final DONE.
            short more = i < answers.size() - 1 ? TokenCodec.DONE_MORE : 0;
            Object[] answer = answers.get(i);
            if (answer == null) {
                TokenCodec.writeDone(out, tdsVersion, more, (short) 0, 0);
                continue;
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            rows.add(new Object[]{answer[1]});
            // A one-column, one-row result whose column has an empty name.
            EncodedContent content = new EncodedContent(new ColumnMetadata[]{new ColumnMetadata(0, 0, (TypeInfo) answer[0], null, "")}, rows, null);
            writer.writeColumns(this, null, content.getColumns(), out);
            writer.writeBody(this, content, out, true);
            TokenCodec.writeDone(out, tdsVersion, (short) (more | TokenCodec.DONE_COUNT), (short) 0xC1, 1);
        }
        // All answers go out together as a single reply message.
        writer.writeSegment(this, TokenCodec.PACKET_TABULAR_RESULT, out, true);
        return true;
    }

    /** Answers with an ERROR token and a DONE with the error bit; the session goes on. */
    private void fail(TokenOutputStream out, int number, String message) throws TdsParseException {
        // reset drops any tokens already built in out, so the reply carries only this error
        // (severity 16, state 1).
        out.reset();
        TokenCodec.writeError(out, tdsVersion, number, (byte) 1, (byte) 16, message, listener.title, "", 1);
        TokenCodec.writeDone(out, tdsVersion, TokenCodec.DONE_ERROR, (short) 0, 0);
        writer.writeSegment(this, TokenCodec.PACKET_TABULAR_RESULT, out, true);
    }

    /**
     * Only a DECIMALN type with a positive precision is adjusted. Example: precision 50 and scale
     * 60 become 38 and 38, and a negative scale becomes 0. With precision 0, the TypeInfo.of
     * defaults are kept.
     */
    public TypeInfo typeOf(int sqlType, int precision, int scale) {
        TypeInfo type = TypeInfo.of((short) sqlType);
        if (type.type == TokenCodec.TYPE_DECIMALN && precision > 0) {
            type.precision = (short) Math.min(precision, 38);
            type.scale = (short) Math.max(0, Math.min(scale, type.precision));
        }
        return type;
    }

    public void setRunningStatement(Object statement) {
        this.runningStatement = statement;
    }

    public boolean isDone() {
        return closed;
    }

    public long getTdsVersion() {
        return tdsVersion;
    }

    public BaseConnection getConnection() {
        return connection;
    }

    public int getPacketSize() {
        return packetSize;
    }

    /**
     * synchronized so that packets from separate callers cannot interleave on the socket or share
     * a packetId.
     */
    public synchronized void send(short type, byte[] data, int offset, int length, boolean last) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(TokenCodec.buildPacketFromRange(type, last ? TokenCodec.STATUS_EOM : TokenCodec.STATUS_NORMAL, (short) spid,
                packetId, data, offset, length));
        // Example: ids run 1, 2, ..., 255, 0 on a long reply and go back to 1 after its last
        // packet. The stream is flushed only at the end of a reply.
        packetId = (short) (last ? 1 : (packetId + 1) % 256);
        if (last) {
            out.flush();
        }
    }

    /**
     * Reached both from the failure paths of login and from the finally block of run. The socket
     * is closed first so a blocked read in run ends, and closed is already true so that error is
     * not logged. The first exception skips the remaining steps and is logged.
     */
    void close() {
        closed = true;
        listener.ended(this);
        try {
            socket.close();
            if (runningStatement instanceof java.sql.Statement) {
                ((java.sql.Statement) runningStatement).close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            listener.log(1, MessageResources.ERROR_GENERIC, ExceptionText.getText(ex));
        }
    }
}
