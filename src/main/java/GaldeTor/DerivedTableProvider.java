package GaldeTor;

/**
 * The rows of a subquery in FROM: the inner SELECT runs once, and the outer query reads its rows
 * from memory.
 */
class DerivedTableProvider extends SubqueryProvider {

  DerivedTableProvider(CollectionRef table, ParameterSet params, QueryExecutor executor) {
    super(table, table.getAlias(), params, executor, null, true);
  }

  /**
   * An operator that runs the SQL again on each request.
   */
  @Override
  protected Operator createOperator(QueryNode node, String sql, ParameterSet params, QueryExecutor executor, ResponseHandler response) {
    return request -> ResultTable.read(executor.execute(SqlStatement.parse(sql), params, 0, request, null).getResult());
  }

  /**
   * A subquery must give rows with columns.
   */
  @Override
  protected boolean isSupported(QueryExecution oe) throws Exception {
    return oe.getResult() != null && oe.getResult().getColumns().length > 0;
  }

  @Override
  protected ResultTable executeQuery(QueryExecution oe) throws Exception {
    return ResultTable.read(oe.getResult());
  }
}
