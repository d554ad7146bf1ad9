/*
 * Classifies a statement text and holds what came of it. parse rejects empty text, keeps shell
 * commands beginning with db. as raw text, recognizes procedure calls through ProcedureCall, and
 * hands everything else to a new SqlParser. Only the SQL path sets query, and only the call path
 * sets call. The timeout is set separately and is only stored here.
 */
package GaldeTor;

import java.util.Collections;

/**
 * A statement text and the query parsed from it. A shell command such as db.orders.find({...}) is
 * not SQL: it is kept as text with no query, and MongoDataProvider hands it to ShellParser.
 */
public class SqlStatement {
    private final String text;

    private final AbstractQueryBase query;

    private ProcedureCall call;

    private int timeout;

    SqlStatement(String text, AbstractQueryBase query) {
        this.text = text;
        this.query = query;
    }

    /**
     * Parses a SELECT into the query model.
     *
     * @throws OpException naming the problem when the text is not a SELECT that can be run
     */
    public static SqlStatement parse(String text) {
        if (text == null || text.trim().length() == 0)
            throw new OpException("SqlStatement", "The SQL statement is empty.");
        // Space is allowed before the dot, and (?s) lets the rest of the command span several
        // lines.
        if (text.trim().matches("(?s)db\\s*\\..*"))
            return new SqlStatement(text, null);
        // Procedure calls are tried before SQL, so a text that ProcedureCall.parse accepts never
        // reaches SqlParser.
        ProcedureCall call = ProcedureCall.parse(text);
        if (call != null) {
            SqlStatement stmt = new SqlStatement(text, null);
            stmt.call = call;
            return stmt;
        }
        // A fresh parser is made for each statement, because SqlParser keeps per-statement state
        // in its fields.
        return new SqlStatement(text, new SqlParser().parse(text));
    }

    /**
     * The statement's query timeout in seconds, which bounds each wait for the server's reply;
     * 0 leaves that to the connection's Timeout.
     */
    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public String getText() {
        return this.text;
    }

    /**
     * The parsed query; null for a shell command.
     */
    public AbstractQueryBase getQuery() {
        return this.query;
    }

    /**
     * The parsed SELECT; null for a shell command.
     */
    public SelectQuery getSelect() {
        return (SelectQuery) this.query;
    }

    /**
     * The procedure an EXECUTE or {call} statement runs; null for a query.
     */
    public ProcedureCall getCall() {
        return this.call;
    }

    /**
     * One attribute per ? mark, in the order of the text.
     */
    public Iterable<Attribute> getParameters() {
        // A shell command or a procedure call has no query, so it reports no parameters.
        return (this.query == null) ? Collections.<Attribute>emptyList() : this.query.getAttributes();
    }
}
