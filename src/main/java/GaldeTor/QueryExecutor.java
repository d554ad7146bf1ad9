package GaldeTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The SQL engine between the statements and the data provider. It runs a procedure call; folds
 * the constant parts of a WHERE (PreEvalRewriter) before the provider pushes the query down;
 * reads the rows of a subquery in FROM once and runs the outer query on them; and computes the
 * function calls of a select list on each row the provider returns.
 */
public class QueryExecutor {

  public QueryExecution execute(SqlStatement stmt, List<QueryParameter> params, int fetchDirection, RequestContext ctx, SubqueryContext sub) throws Exception {
    QueryExecution execution = new QueryExecution(ctx);
    AbstractDataProvider provider = ctx.getProvider();
    if (stmt.getCall() != null) {
      execution.setResult(stmt.getCall().execute(params, provider.getConnection()));
      return execution;
    }
    SelectQuery query = (stmt.getQuery() instanceof SelectQuery) ? stmt.getSelect() : null;
    QuerySession session = new QuerySession(params);
    if (query != null) {
      new PreEvalRewriter(session).rewriteCriteria(query);
    }
    if (query != null && query.getCollection().isDerived()) {
      SubqueryProvider table = new DerivedTableProvider(query.getCollection(), new ParameterSet(), this);
      table.attach(execution);
      ResultTable rows = table.fetch(null);
      rows.beforeFirst();
      execution.setResult(select(query, rows, session, true));
      return execution;
    }
    if (query == null || !hasCalls(query)) {
      execution.setResult(provider.executeQuery(new QueryRequest(stmt, params), null, fetchDirection));
      return execution;
    }
    SqlStatement fields = new SqlStatement(stmt.getText(), fieldsOf(query));
    fields.setTimeout(stmt.getTimeout());
    ResultTable rows = ResultTable.read(provider.executeQuery(new QueryRequest(fields, params), null, fetchDirection));
    execution.setResult(select(query, rows, session, false));
    return execution;
  }

  private static boolean hasCalls(SelectQuery query) {
    for (ColumnExpression e : query.getExpressions()) {
      if (e instanceof FunctionCall) {
        return true;
      }
    }
    return false;
  }

  /**
   * The query with a select list of the fields its items read, for the provider to fetch.
   */
  private static SelectQuery fieldsOf(SelectQuery query) {
    SelectQuery fields = (SelectQuery) query.clone();
    fields.expressions = new ObjectList<ColumnExpression>();
    fields.columns = new ObjectList<ColumnSpec>();
    for (ColumnExpression e : query.getExpressions()) {
      addFields(fields, e);
    }
    return fields;
  }

  private static void addFields(SelectQuery fields, SqlExpression e) {
    if (e instanceof FunctionCall) {
      for (SqlExpression arg : ((FunctionCall) e).getArguments()) {
        addFields(fields, arg);
      }
    } else if (e instanceof AggregateFunction) {
      throw new OpException("QueryExecutor", "Aggregates and function calls cannot be in one select list.");
    } else if (e instanceof AllColumns) {
      fields.expressions.add((AllColumns) e);
    } else if (e instanceof FieldReference) {
      String name = ((FieldReference) e).getName();
      for (ColumnSpec c : fields.columns) {
        if (c.getName().equals(name)) {
          return;
        }
      }
      fields.expressions.add(new FieldReference(name));
      fields.columns.add(new ColumnSpec(name, null, fields.getCollection()));
    }
  }

  /**
   * The query's select list computed on each row; with clauses, its WHERE, ORDER BY (a label of
   * the select list or an expression on the rows) and OFFSET/LIMIT are applied too.
   */
  private static ResultTable select(SelectQuery query, ResultTable rows, QuerySession session, boolean clauses) throws Exception {
    CollectionRef table = query.getCollection();
    ColumnSchema[] in = rows.getColumns();
    List<Evaluator> items = new ArrayList<Evaluator>();
    for (ColumnExpression e : query.getExpressions()) {
      if (e instanceof AggregateFunction) {
        throw new OpException("QueryExecutor", "Aggregates are not supported here: " + e.getLabel() + ".");
      }
      if (e instanceof AllColumns) {
        for (ColumnSchema c : in) {
          items.add(Evaluator.create(session, table, new FieldReference(c.getLabel()), in, null, null));
        }
      } else {
        items.add(Evaluator.create(session, table, e, in, null, null));
      }
    }
    Evaluator where = (clauses && query.getCriteria() != null) ? Evaluator.create(session, table, query.getCriteria(), in, null, null) : null;
    List<SortColumn> sort = clauses ? query.getOrderBy() : new ArrayList<SortColumn>();
    int[] keys = new int[sort.size()];
    List<Evaluator> computed = new ArrayList<Evaluator>(items);
    for (int k = 0; k < keys.length; k++) {
      keys[k] = -1;
      SqlExpression e = sort.get(k).getExpression();
      for (int i = 0; i < items.size() && e instanceof FieldReference; i++) {
        if (items.get(i).getResultColumn().getLabel().equalsIgnoreCase(((FieldReference) e).getName())) {
          keys[k] = i;
        }
      }
      if (keys[k] < 0) {
        keys[k] = computed.size();
        computed.add(Evaluator.create(session, table, e, in, null, null));
      }
    }
    List<Object[]> out = new ArrayList<Object[]>();
    while (rows.next()) {
      if (where != null && !Boolean.TRUE.equals(where.evaluate(rows))) {
        continue;
      }
      Object[] row = new Object[computed.size()];
      for (int i = 0; i < row.length; i++) {
        row[i] = computed.get(i).evaluate(rows);
      }
      out.add(row);
    }
    if (keys.length > 0) {
      out.sort(new Comparator<Object[]>() {
        public int compare(Object[] a, Object[] b) {
          for (int k = 0; k < keys.length; k++) {
            int c = Evaluator.compare(a[keys[k]], b[keys[k]]);
            if (c != 0) {
              return sort.get(k).getDirection() == SortDirection.Asc ? c : -c;
            }
          }
          return 0;
        }
      });
    }
    int from = clauses ? Math.min(Math.max(query.getSkip(), 0), out.size()) : 0;
    int to = (clauses && query.getLimit() >= 0) ? Math.min(from + query.getLimit(), out.size()) : out.size();
    List<Object[]> result = new ArrayList<Object[]>();
    for (Object[] row : out.subList(from, to)) {
      result.add(Arrays.copyOf(row, items.size()));
    }
    ColumnSchema[] columns = new ColumnSchema[items.size()];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = items.get(i).getResultColumn();
    }
    return new ResultTable(columns, result);
  }
}
