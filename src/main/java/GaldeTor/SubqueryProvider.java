package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic provider of subquery
 */
public abstract class SubqueryProvider extends BaseProvider {

    private QueryNode node;
    private ResponseHandler owner;
    private QueryExecutor executor;

    private ResultTable cachedResult;
       private String name;
    private boolean cacheable;
    private RequestReader reader;


     /**
      * cacheable decides whether fetch reuses the first result or executes the subquery again on
      * every call.
      */
     SubqueryProvider(QueryNode node, String name, ParameterSet params, QueryExecutor executor, ResponseHandler owner, boolean cacheable) {
        super(node,params, name, name);
        this.node = node;
        this.executor = executor;
        this.owner = owner;
        this.name=name;

        this.cacheable = cacheable;
    }



    /**
     * Create an operator
     * @param node the query node
     * @param sql the name
     * @param params the settings
     * @param executor the operation executor
     * @param response the response handler
     */
    protected abstract Operator createOperator(QueryNode node, String sql, ParameterSet params, QueryExecutor executor, ResponseHandler response);

    /**
     * Check if supported
     * @param execution The subquery
     *
     */
    protected abstract boolean isSupported(QueryExecution execution) throws Exception;

    /**
     * Gets a result
     * @param execution The subquery
     *
     */
    protected abstract ResultTable executeQuery(QueryExecution execution) throws Exception;

    /**
     * Gets a query string
     */
    protected String buildSql(RequestContext ctx) throws Exception {
        // ctx is not used here. The SQL comes from formatting the query node.
        return SqlFormatter.getInstance().format(node);
    }

    /**
     * Creates the parameters of a query
     * @param stmt The statement
     * @param pars The params
     */
    protected SubqueryContext addParams(SqlStatement stmt, List<QueryParameter> pars) {
        // Each statement parameter is copied with its name, data type and value. This base version
        // always returns a null context.
        for (Attribute attr : stmt.getParameters()) {
            pars.add(new QueryParameter(attr.getName(), attr.getDataType(), attr.getValue()));
        }
        return null;
    }

    /**
     * Gets a result set
     * @param ctx The request
     */
    protected ResultTable fetchResult(RequestContext ctx) throws Exception {

        // Once a result exists, it is returned without executing again.
        if (cachedResult != null) {
            return cachedResult;
        }

        // params
        List<QueryParameter> pars = new ArrayList<QueryParameter>();

        // fill params
        SubqueryContext ctxSub = buildParams(pars);

        // get subquery as SELECT
        QueryExecution execution = null;
        try {
            SqlStatement stmt = node.getStatement();
            // When the subquery fails, the result stays null, so the next call tries again.
            execution = executor.execute(stmt, pars, 0, ctx, ctxSub);
            // validate by the subclass
            if (!checkSubquery(execution)) {
                // the error message
                String sql = SqlFormatter.getInstance().toSql(stmt);

                throw new Exception("Sub-query is wrong or not supported: " + sql);
            }
            // get the result table
            cachedResult = buildResult(execution);
            return cachedResult;

        } finally {
            // execution stays null if execute threw, so there is nothing to close.
            if (execution != null) {
                execution.close();
            }
        }
    }

    @Override
    public void link(ColumnRef column, ColumnRef other) {
    }

    @Override
    public List<ColumnRef> getLinks() {
        // This returns null rather than an empty list. Callers must handle null.
        return null;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public void attach(ReaderContext reader) throws Exception {
        // attach must run before fetch, because fetch takes the request from this reader.
        this.reader = reader.getReader();
    }

    @Override
    public ResultTable fetch(RowFilter row) throws Exception {
        // drop the cached result unless the subquery is cacheable
        if (!cacheable) {
            cachedResult = null;
        }

        if (cachedResult == null) {
            cachedResult = fetchResult(reader.getRequest());
        }
        return cachedResult;
    }

    @Override
    public ResultTable delete(RowFilter cond) throws Exception {
        return null;
    }



    @Override
    protected Operator newOperator() throws Exception {
        return createOperator(node, buildSql(null), getParams(), executor, owner);
    }

    @Override
    public ColumnSchema getColumn(int index) {
        try {
            // The column at index of the fetched rows; before a fetch, one named after the provider.
            return cachedResult.getColumns()[index];

        } catch (Exception ex) {
            return new ColumnSchema(getSourceName(), getLabel());
        }
    }


    // Private Methods

    private SubqueryContext buildParams(List<QueryParameter> pars) throws Exception {
        // These private wrappers rethrow the subclass's exception unchanged.
        try {
            SqlStatement stmt =  node.getStatement();
            return addParams(stmt, pars);

        } catch (Exception ex) {
            throw ex;
        }
    }

    public String getSql(RequestContext ctx) throws Exception {
        try {
            return buildSql(ctx);

        } catch (Exception ex) {
            throw ex;
        }
    }

    private boolean checkSubquery(QueryExecution execution) throws Exception {
        try {
            return isSupported(execution);

        } catch (Exception ex) {
            throw ex;
        }
    }

    private ResultTable buildResult(QueryExecution execution) throws Exception {
        try {
            return executeQuery(execution);

        } catch (Exception ex) {
            throw ex;
        }
    }

}
