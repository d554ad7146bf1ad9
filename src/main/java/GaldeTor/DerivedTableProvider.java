/*
 * Serves a FROM-clause subquery as a table. The operator it builds calls fetch to get the inner
 * query's rows and answers each request with a ResultTable of all of them, with columns taken from
 * getColumn. isSupported accepts a run only when it yields a result with columns, and executeQuery
 * reads that result into memory.
 */
package GaldeTor;

import java.util.List;

/**
 * The rows of a subquery in FROM: the inner SELECT runs once, and the outer query reads its rows
 * from memory.
 */
class DerivedTableProvider extends SubqueryProvider {

  DerivedTableProvider(CollectionRef table, ParameterSet params, QueryExecutor executor) {
    super(table, table.getAlias(), params, executor, null, true);
  }

  /**
   * An operator over the subquery's rows: the subquery runs once (fetch), and each request reads
   * its rows from the first, under the columns getColumn gives.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected Operator createOperator(QueryNode node, String sql, ParameterSet params, QueryExecutor executor, ResponseHandler response) {
    return request -> {
      ResultTable rows = fetch(null);
      ColumnSchema[] columns = new ColumnSchema[rows.getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = getColumn(i);
      }
      // One range from index 0 up to the row count copies every row into the answer.
      return new ResultTable(columns, (List<Object[]>) rows.getRange(0, rows.getRowCount()));
    };
  }

  /**
   * A subquery must give rows with columns.
   */
  @Override
  protected boolean isSupported(QueryExecution execution) throws Exception {
    // A statement that yields no result, or a result with zero columns, is rejected.
    return execution.getResult() != null && execution.getResult().getColumns().length > 0;
  }

  @Override
  protected ResultTable executeQuery(QueryExecution execution) throws Exception {
    return ResultTable.read(execution.getResult());
  }
}
