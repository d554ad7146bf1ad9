/*
 * execute takes one of four paths for a statement. A procedure call runs directly. A SELECT over a
 * derived table runs the inner query and evaluates the outer one on its rows. A SELECT whose
 * WHERE, ORDER BY or select list needs function calls fetches plain fields from the provider and
 * computes the rest in select. Anything else goes to the provider unchanged. fieldsOf and
 * addFields build the narrowed fetch query, and select evaluates, filters, sorts and pages the
 * fetched rows into a ResultTable.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The SQL engine between the statements and the data provider. It runs a procedure call; folds
 * the constant parts of a WHERE (PreEvalRewriter) before the provider pushes the query down;
 * reads the rows of a subquery in FROM through its provider's operator and runs the outer query on
 * them; and computes the function calls of a select list, a WHERE and an ORDER BY on each row the
 * provider returns.
 */
public class QueryExecutor {

  public QueryExecution execute(SqlStatement stmt, List<QueryParameter> params, int fetchDirection, RequestContext ctx, SubqueryContext sub) throws Exception {
    QueryExecution execution = new QueryExecution(ctx);
    AbstractDataProvider provider = ctx.getProvider();
    // A call skips rewriting and the provider's query path; its result comes from the call's own
    // execute on the provider's connection.
    if (stmt.getCall() != null) {
      execution.setResult(stmt.getCall().execute(params, provider.getConnection()));
      return execution;
    }
    // Only SELECT statements are rewritten or computed here; for anything else query stays null
    // and the statement goes to the provider as it is.
    SelectQuery query = (stmt.getQuery() instanceof SelectQuery) ? stmt.getSelect() : null;
    QuerySession session = new QuerySession(params);
    if (query != null) {
      // Folding runs first, so the hasCalls checks below see only the calls left after the
      // constant parts are folded.
      new PreEvalRewriter(session).rewriteCriteria(query);
    }
    if (query != null && query.getTable().isDerived()) {
      // The derived table gets a fresh ParameterSet and this executor, and runs through its
      // operator; the outer query is then evaluated with where and order both true, so its WHERE,
      // ORDER BY and LIMIT all apply to those rows.
      SubqueryProvider table = new DerivedTableProvider(query.getTable(), new ParameterSet(), this);
      table.attach(execution);
      execution.setResult(select(query, table.newOperator().execute(ctx), session, true, true));
      return execution;
    }
    // A call over columns in WHERE is tested on each row, and then ORDER BY and OFFSET/LIMIT are applied
    // to the rows too; so are they when ORDER BY reads a computed value.
    boolean where = query != null && hasCalls(query.getCriteria());
    // A WHERE with calls forces ordering on the rows too: a LIMIT applied by the provider before
    // the filter could leave fewer rows than asked for.
    boolean order = where || (query != null && sortsComputed(query));
    // Plain field selects with no calls anywhere go straight to the provider.
    if (query == null || (!where && !order && !hasCalls(query))) {
      execution.setResult(provider.executeQuery(new QueryRequest(stmt, params), null, fetchDirection));
      return execution;
    }
    // The narrowed query keeps the original text and timeout; only its parsed form changes.
    SqlStatement fields = new SqlStatement(stmt.getText(), fieldsOf(query, where, order));
    fields.setTimeout(stmt.getTimeout());
    ResultTable rows = ResultTable.read(provider.executeQuery(new QueryRequest(fields, params), null, fetchDirection));
    execution.setResult(select(query, rows, session, where, order));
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
   * True when a condition calls a function (the calls left after folding read columns).
   */
  private static boolean hasCalls(Object condition) {
    // Recurses through both sides of predicates and operators; any other leaf, such as a column or
    // a constant, gives false.
    if (condition instanceof Predicate) {
      return hasCalls(((Predicate) condition).getLeft()) || hasCalls(((Predicate) condition).getRight());
    }
    if (condition instanceof OperatorNode) {
      return hasCalls(((OperatorNode) condition).getLeft()) || hasCalls(((OperatorNode) condition).getRight());
    }
    return condition instanceof FunctionCall;
  }

  /**
   * True when ORDER BY sorts by a function call, or by the label of one in the select list.
   */
  private static boolean sortsComputed(SelectQuery query) {
    for (SortColumn s : query.getOrderBy()) {
      // Both a direct call (ORDER BY f(x)) and the label of a call item (SELECT f(x) AS y ...
      // ORDER BY y) count.
      if (s.getExpression() instanceof FunctionCall || labelled(query, s.getExpression()) instanceof FunctionCall) {
        return true;
      }
    }
    return false;
  }

  /**
   * The item of the select list whose label the expression names, or null.
   */
  private static ColumnExpression labelled(SelectQuery query, SqlExpression e) {
    for (ColumnExpression item : query.getExpressions()) {
      // * items have no label to match and are skipped; the first match in list order wins, with
      // names compared in any case.
      if (e instanceof FieldReference && !(item instanceof AllColumns) && item.getLabel().equalsIgnoreCase(((FieldReference) e).getName())) {
        return item;
      }
    }
    return null;
  }

  /**
   * The query with a select list of the fields its items read (all of them for *), for the provider
   * to fetch; without the WHERE when it is tested on the rows (where), and without ORDER BY and
   * OFFSET/LIMIT when they are applied to the rows (order).
   */
  private static SelectQuery fieldsOf(SelectQuery query, boolean where, boolean order) {
    // Works on a clone, so the original query, which select uses later, keeps its select list,
    // WHERE and ORDER BY.
    SelectQuery fields = (SelectQuery) query.clone();
    fields.expressions = new ObjectList<ColumnExpression>();
    fields.columns = new ObjectList<ColumnSpec>();
    // With * present every field is fetched, and addFields adds no single fields.
    if (query.indexOfAllColumns() >= 0) {
      fields.expressions.add(new AllColumns());
    }
    for (ColumnExpression e : query.getExpressions()) {
      addFields(fields, e);
    }
    if (where) {
      addFields(fields, query.getCriteria());
      // The provider must not filter here, because the condition is tested on the rows.
      fields.criteria = null;
    }
    if (order) {
      for (SortColumn s : query.getOrderBy()) {
        // A sort key that names a select label is computed from that item, whose fields are
        // already fetched.
        if (labelled(query, s.getExpression()) == null) {
          addFields(fields, s.getExpression());
        }
      }
      fields.orderBy = new ObjectList<SortColumn>();
      // The fetch drops LIMIT and OFFSET; select applies the original values after sorting.
      fields.limit = -1;
      fields.skip = -1;
    }
    return fields;
  }

  private static void addFields(SelectQuery fields, Object e) {
    if (e instanceof FunctionCall) {
      for (SqlExpression arg : ((FunctionCall) e).getArguments()) {
        addFields(fields, arg);
      }
    } else if (e instanceof Predicate) {
      addFields(fields, ((Predicate) e).getLeft());
      addFields(fields, ((Predicate) e).getRight());
    } else if (e instanceof OperatorNode) {
      addFields(fields, ((OperatorNode) e).getLeft());
      addFields(fields, ((OperatorNode) e).getRight());
    } else if (e instanceof AggregateFunction) {
      // An aggregate met while collecting fields means it is mixed with calls, which the row path
      // cannot compute.
      throw new OpException("QueryExecutor", "Aggregates and function calls cannot be in one query.");
    } else if (e instanceof FieldReference && fields.indexOfAllColumns() < 0) {
      String name = ((FieldReference) e).getName();
      for (ColumnSpec c : fields.columns) {
        // Each field name is fetched once: SELECT f(a), g(a) fetches a a single time.
        if (c.getName().equals(name)) {
          return;
        }
      }
      fields.expressions.add(new FieldReference(name));
      // columns is kept in step with expressions so that the duplicate check can read the names.
      fields.columns.add(new ColumnSpec(name, null, fields.getTable()));
    }
  }

  /**
   * The query's select list computed on each row; with where, its WHERE is tested on each row, and
   * with order, its ORDER BY (a label of the select list or an expression on the rows) and
   * OFFSET/LIMIT are applied too.
   */
  private static ResultTable select(SelectQuery query, ResultTable rows, QuerySession session, boolean where, boolean order) throws Exception {
    CollectionRef table = query.getTable();
    ColumnSchema[] in = rows.getColumns();
    List<Evaluator> items = new ArrayList<Evaluator>();
    for (ColumnExpression e : query.getExpressions()) {
      // Aggregates cannot be computed row by row, so they are refused.
      if (e instanceof AggregateFunction) {
        throw new OpException("QueryExecutor", "Aggregates are not supported here: " + e.getLabel() + ".");
      }
      if (e instanceof AllColumns) {
        for (ColumnSchema c : in) {
          // * expands to one field reference per fetched column, in the order they were fetched.
          items.add(Evaluator.create(session, table, new FieldReference(c.getLabel()), in, null, null));
        }
      } else {
        items.add(Evaluator.create(session, table, e, in, null, null));
      }
    }
    // test stays null without where, so every row is kept.
    Evaluator test = (where && query.getCriteria() != null) ? Evaluator.create(session, table, query.getCriteria(), in, null, null) : null;
    List<SortColumn> sort = order ? query.getOrderBy() : new ArrayList<SortColumn>();
    int[] keys = new int[sort.size()];
    // computed holds the select items first and then any extra sort expressions, so the first
    // items.size() cells of a row are the output.
    List<Evaluator> computed = new ArrayList<Evaluator>(items);
    for (int k = 0; k < keys.length; k++) {
      keys[k] = -1;
      SqlExpression e = sort.get(k).getExpression();
      // A sort key that is a field reference matching an item's result label reuses that item's
      // value; with no break, the last matching item wins.
      for (int i = 0; i < items.size() && e instanceof FieldReference; i++) {
        if (items.get(i).getResultColumn().getLabel().equalsIgnoreCase(((FieldReference) e).getName())) {
          keys[k] = i;
        }
      }
      if (keys[k] < 0) {
        // Any other sort key is evaluated as an extra hidden cell: with two items, ORDER BY a+b
        // goes to index 2.
        keys[k] = computed.size();
        computed.add(Evaluator.create(session, table, e, in, null, null));
      }
    }
    List<Object[]> out = new ArrayList<Object[]>();
    while (rows.next()) {
      // Only rows whose condition evaluates to Boolean.TRUE are kept; both false and null drop the
      // row.
      if (test != null && !Boolean.TRUE.equals(test.evaluate(rows))) {
        continue;
      }
      Object[] row = new Object[computed.size()];
      for (int i = 0; i < row.length; i++) {
        row[i] = computed.get(i).evaluate(rows);
      }
      out.add(row);
    }
    if (keys.length > 0) {
      // Keys compare in ORDER BY order, and the first non-zero result decides, negated for a
      // descending key; List.sort is stable, so tied rows keep their fetched order.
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
    // OFFSET and LIMIT apply only with order: 10 rows with OFFSET 8 and LIMIT 5 give from 8 and to
    // 10, so two rows.
    int from = order ? Math.min(Math.max(query.getSkip(), 0), out.size()) : 0;
    int to = (order && query.getLimit() >= 0) ? Math.min(from + query.getLimit(), out.size()) : out.size();
    List<Object[]> result = new ArrayList<Object[]>();
    for (Object[] row : out.subList(from, to)) {
      // copyOf cuts off the hidden sort cells.
      result.add(Arrays.copyOf(row, items.size()));
    }
    ColumnSchema[] columns = new ColumnSchema[items.size()];
    for (int i = 0; i < columns.length; i++) {
      // The output columns follow the item order, with * already expanded.
      columns[i] = items.get(i).getResultColumn();
    }
    return new ResultTable(columns, result);
  }
}
