/*
 * Pairs a parsed statement with the values for one run, so the same statement can run again with
 * other values.
 */
package GaldeTor;

import java.util.List;

/**
 * A parsed statement and the parameter values of one run, in the order of the ? marks.
 */
public class QueryRequest {
    private final SqlStatement statement;

    private final List<QueryParameter> parameters;

    /**
     * Both are kept as given; the list is not copied.
     */
    public QueryRequest(SqlStatement statement, List<QueryParameter> parameters) {
        this.statement = statement;
        this.parameters = parameters;
    }

    public SqlStatement getStatement() {
        return this.statement;
    }

    public List<QueryParameter> getParameters() {
        return this.parameters;
    }
}
