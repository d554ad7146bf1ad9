/*
 * Carries the parts of one parsed SELECT and, once built from a QueryRequest, the connections
 * needed to run it. The request constructor copies the parsed statement and binds parameter values
 * to its ? marks; execute() then picks a plan type from the table and hands this query to it.
 * clone() and copyQuery share criteria, groupBy and having with the source, and replace the three
 * lists with their clone() results.
 */
package GaldeTor;

/**
 * A parsed SELECT: the select list, WHERE, GROUP BY, HAVING, ORDER BY, and LIMIT/OFFSET (-1 when
 * not given).
 */
public class SelectQuery extends AbstractQueryBase {
    ObjectList<ColumnSpec> columns = new ObjectList<ColumnSpec>();

    ObjectList<ColumnExpression> expressions = new ObjectList<ColumnExpression>();

    SqlExpression criteria;

    ObjectList<SqlExpression> groupBy;

    SqlExpression having;

    ObjectList<SortColumn> orderBy = new ObjectList<SortColumn>();

    boolean distinct;

    public SelectQuery(Session session) {
        super(session);
        this.limit = -1;
    }

    private DbConnection dbConnection;

    private ServerConnection serverConnection;

    private java.util.List<QueryColumn> queryColumns;

    /**
     * The request's SELECT with the request's parameter values bound, as a plan that execute()
     * runs on the server connection.
     */
    public SelectQuery(DbConnection connection, ServerConnection serverConnection, QueryRequest request, java.util.List<QueryColumn> columns) {
        this(request.getStatement().getSelect().getSession());
        copyQuery(request.getStatement().getSelect());
        // Each ? mark takes the value set at its position; the parsed statement keeps its own list.
        java.util.List<QueryParameter> values = request.getParameters();
        // Each bound mark keeps its name and takes the value's data type. Fewer values than marks
        // fails: 2 marks with 1 value throws for parameter 2. Extra values are ignored.
        for (int i = 0; i < this.attributes.size(); i++) {
            if (values == null || i >= values.size())
                throw new OpException("SelectQuery", "No value is set for parameter " + (i + 1) + ".");
            this.attributes.set(i, new Attribute(this.attributes.get(i).getName(), values.get(i).getDataType(),
                    values.get(i).getValue()));
        }
        this.dbConnection = connection;
        this.serverConnection = serverConnection;
        this.queryColumns = columns;
    }

    /**
     * Runs the query: a find for an array inside a collection, else an aggregate.
     */
    public QueryCursor execute() throws Exception {
        // This is the same test SchemaBuilder.build makes, so the columns it describes and the
        // plan run here agree on whether the table is an array inside a collection.
        QueryPlan plan = NamespaceRef.find(getTable(), dbConnection) != null
                ? new CollectionQueryPlan(dbConnection, serverConnection, this, queryColumns)
                : new AggregateQueryPlan(dbConnection, serverConnection, this, queryColumns, false);
        return plan.execute();
    }

    /**
     * One item per select-list entry except *, with its label.
     */
    @Override
    public ObjectList<ColumnSpec> getColumns() {
        return this.columns;
    }

    /**
     * The select list as expressions, * included.
     */
    public ObjectList<ColumnExpression> getExpressions() {
        return this.expressions;
    }

    /**
     * The place of * in the select list, or -1.
     */
    public int indexOfAllColumns() {
        // Returns the first * only; any later ones are not reported.
        for (int i = 0; i < this.expressions.size(); i++)
            if (this.expressions.get(i) instanceof AllColumns)
                return i;
        return -1;
    }

    /**
     * The WHERE condition, or null.
     */
    public SqlExpression getCriteria() {
        return this.criteria;
    }

    /**
     * The GROUP BY fields, or null without GROUP BY.
     */
    public ObjectList<SqlExpression> getGroupBy() {
        return this.groupBy;
    }

    public SqlExpression getHaving() {
        return this.having;
    }

    public ObjectList<SortColumn> getOrderBy() {
        return this.orderBy;
    }

    public boolean isDistinct() {
        return this.distinct;
    }

    /**
     * True when the select list holds an aggregate, so the rows are grouped even without GROUP BY.
     */
    public boolean hasAggregates() {
        // Only the entries themselves are checked, so an aggregate nested inside another
        // expression does not count here.
        for (ColumnExpression e : this.expressions)
            if (e instanceof AggregateFunction)
                return true;
        return false;
    }

    @Override
    public void execute(QueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        // The copy gets the same session and then everything copyQuery copies.
        SelectQuery copy = new SelectQuery(this.session);
        copy.copyQuery(this);
        return copy;
    }

    private void copyQuery(SelectQuery value) {
        // copyFrom runs first for the base fields, and limit and skip are then set again from the
        // source.
        copyFrom(value);
        this.columns = (ObjectList<ColumnSpec>) value.columns.clone();
        this.expressions = (ObjectList<ColumnExpression>) value.expressions.clone();
        this.criteria = value.criteria;
        // groupBy is shared rather than cloned, so changing the list of one query changes it for
        // the other.
        this.groupBy = value.groupBy;
        this.having = value.having;
        this.orderBy = (ObjectList<SortColumn>) value.orderBy.clone();
        this.distinct = value.distinct;
        this.limit = value.limit;
        this.skip = value.skip;
    }
}
