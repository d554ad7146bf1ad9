/*
 * create fixes the result column's label and SQL type once, before any row is read, and evaluate
 * then walks the expression tree for each row. Constants and parameters are looked up directly,
 * and function arguments are evaluated before FunctionRegistry runs the function. Columns are
 * found by label first, then by name, and conditions go through test and compare. The only state
 * kept across rows is the LIKE pattern cache, so one instance serves every row of a statement.
 */
package GaldeTor;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Computes an expression on the current row of a ResultReader: columns, values, ? marks, function
 * calls (through FunctionRegistry) and conditions (AND, OR, NOT and comparisons, where NULL
 * compares false).
 */
public class Evaluator {
  private final QuerySession session;
  private final CollectionRef table;
  private final SqlExpression expr;
  private final ColumnSchema[] columns;
  private final ColumnSchema resultColumn;
  /** Each LIKE pattern compiled once, not on each row it is tested on. */
  private final Map<String, Pattern> likePatterns = new HashMap<String, Pattern>();

  private Evaluator(QuerySession session, CollectionRef table, SqlExpression expr, ColumnSchema[] columns, String label, Integer dataType) throws Exception {
    this.session = session;
    this.table = table;
    this.expr = expr;
    // columns must be set before typeOf runs below, because typeOf reads it to find a column's
    // type.
    this.columns = columns;
    if (label == null) {
      label = (expr instanceof ColumnExpression) ? ((ColumnExpression) expr).getLabel() : "";
    }
    this.resultColumn = new ColumnSchema(label, (dataType != null) ? dataType : typeOf(expr), 0);
  }

  /**
   * An evaluator of expr over rows of the table whose columns are given (null: those of the
   * reader). The result column takes the label (null: the expression's) and the data type (null:
   * the expression's). Throws for a function that is not registered.
   */
  public static Evaluator create(QuerySession session, CollectionRef table, SqlExpression expr, ColumnSchema[] columns, String label, Integer dataType) throws Exception {
    return new Evaluator(session, table, expr, columns, label, dataType);
  }

  public ColumnSchema getResultColumn() {
    return resultColumn;
  }

  public Object evaluate(ResultReader row) throws Exception {
    return valueOf(expr, row);
  }

  private Object valueOf(SqlExpression e, ResultReader row) throws Exception {
    if (e instanceof ConstantExpression) {
      return ((ConstantExpression) e).getValue();
    }
    if (e instanceof ParameterExpression) {
      // The parameter is read on every row, so values bound after create still apply.
      return session.getParameter(((ParameterExpression) e).getIndex());
    }
    if (e instanceof FunctionCall) {
      FunctionCall call = (FunctionCall) e;
      Object[] args = new Object[call.getArguments().size()];
      for (int i = 0; i < args.length; i++) {
        args[i] = valueOf(call.getArguments().get(i), row);
      }
      // Any failure other than an OpException is wrapped with the function's name, so the error
      // says which call failed.
      try {
        return FunctionRegistry.call(call.getFunctionName(), args);
      } catch (OpException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new OpException(call.getFunctionName(), ExceptionFormatter.messageOf(ex));
      }
    }
    if (e instanceof FieldReference) {
      return row.getValue(indexOf((FieldReference) e, row));
    }
    if (e instanceof OperatorNode) {
      OperatorNode node = (OperatorNode) e;
      // Only Boolean.TRUE counts as true: a NULL or non-Boolean operand is false, so NOT of NULL
      // yields true.
      boolean left = Boolean.TRUE.equals(valueOf((SqlExpression) node.getLeft(), row));
      if (node.getOperator() == OperatorNode.NOT) {
        return !left;
      }
      // This short-circuits: AND with a false left, or any other operator with a true left,
      // returns the left value without evaluating the right. Otherwise the right side decides,
      // e.g. false OR true is true.
      if (node.getOperator() == OperatorNode.AND ? !left : left) {
        return left;
      }
      return Boolean.TRUE.equals(valueOf((SqlExpression) node.getRight(), row));
    }
    if (e instanceof Predicate) {
      return test((Predicate) e, row);
    }
    throw new OpException("Evaluator", "The expression cannot be evaluated on a row: " + describe(e) + ".");
  }

  private boolean test(Predicate p, ResultReader row) throws Exception {
    Object left = valueOf(p.getLeft(), row);
    if (p.getOperator() == Predicate.Operator.IN) {
      // An item matches only when both values are non-null and compare gives 0; an empty list
      // gives false.
      for (SqlExpression item : ((ValueList) p.getRight()).getItems()) {
        Object v = valueOf(item, row);
        if (left != null && v != null && compare(left, v) == 0) {
          return true;
        }
      }
      return false;
    }
    Object right = valueOf(p.getRight(), row);
    // LIKE matches as the query sent to the server does: anchored, ignoring case.
    if (p.getOperator() == Predicate.Operator.LIKE) {
      // The cache is keyed by the pattern text, so a pattern taken from a column or parameter gets
      // one entry for each distinct text.
      return left != null && right != null && likePatterns.computeIfAbsent(right.toString(), text -> Pattern.compile(
          CommandBuilder.likeToRegex(text), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)).matcher(left.toString()).find();
    }
    // IS [NOT] NULL is a comparison with the NULL constant.
    if (p.getRight() instanceof ConstantExpression && p.getRight().getType().getCode() == Types.NULL) {
      // EQ means IS NULL and every other operator here means IS NOT NULL; e.g. NE with a null left
      // gives false.
      return (p.getOperator() == Predicate.Operator.EQ) == (left == null);
    }
    if (left == null || right == null) {
      return false;
    }
    int c = compare(left, right);
    switch (p.getOperator()) {
      case EQ: return c == 0;
      case NE: return c != 0;
      case LT: return c < 0;
      case LE: return c <= 0;
      case GT: return c > 0;
      // Every remaining operator is treated as GE.
      default: return c >= 0;
    }
  }

  /**
   * Orders two values: numbers by value (text read as a number when it is one), dates by time,
   * the rest as text. NULL comes first.
   */
  public static int compare(Object a, Object b) {
    if (a == null || b == null) {
      // NULL against NULL gives 0, NULL against a value gives -1, and the reverse gives 1.
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    }
    double[] x = new double[1];
    double[] y = new double[1];
    // Numeric order wins over text when NumberParser accepts both texts. For example, 10 against
    // "9" compares 10 with 9 and is positive, where text order would put "10" first.
    if ((a instanceof Number || b instanceof Number) && NumberParser.tryParse(a.toString(), x)
        && NumberParser.tryParse(b.toString(), y)) {
      return Double.compare(x[0], y[0]);
    }
    if (a instanceof java.util.Date && b instanceof java.util.Date) {
      return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
    }
    // String order goes by UTF-16 code unit and is case-sensitive, so "B" sorts before "a".
    return a.toString().compareTo(b.toString());
  }

  private int indexOf(FieldReference c, ResultReader row) throws Exception {
    ColumnSchema[] cols = (columns != null) ? columns : row.getColumns();
    // A label match anywhere beats a name match, because all labels are tried before any name.
    for (int i = 0; i < cols.length; i++) {
      if (c.getName().equalsIgnoreCase(cols[i].getLabel())) {
        return i;
      }
    }
    for (int i = 0; i < cols.length; i++) {
      if (c.getName().equalsIgnoreCase(cols[i].getName())) {
        return i;
      }
    }
    throw new OpException("Evaluator", "The column " + c.getName() + " is not in "
        + (table == null ? "the rows" : table.getName()) + ".");
  }

  private int typeOf(SqlExpression e) throws Exception {
    if (e instanceof ConstantExpression) {
      return e.getType().getCode();
    }
    if (e instanceof FunctionCall) {
      FunctionCall call = (FunctionCall) e;
      UserFunction f = FunctionRegistry.find(call.getFunctionName());
      if (f == null) {
        throw new OpException("Evaluator", "The function " + call.getFunctionName() + " is not supported.");
      }
      // Only one overload step is taken: when the found function does not accept this many
      // arguments, its overload is used without being checked in turn.
      if (f instanceof FunctionBase && !((FunctionBase) f).accepts(call.getArguments().size()) && ((FunctionBase) f).overload != null) {
        f = ((FunctionBase) f).overload;
      }
      return (f instanceof FunctionBase) ? ((FunctionBase) f).getResultType() : Types.OTHER;
    }
    // Field types come only from the given columns, matched by label; without them, or with no
    // match, a field falls through to VARCHAR.
    if (e instanceof FieldReference && columns != null) {
      for (ColumnSchema c : columns) {
        if (((FieldReference) e).getName().equalsIgnoreCase(c.getLabel())) {
          return c.getSqlType();
        }
      }
    }
    return (e instanceof Predicate || e instanceof OperatorNode) ? Types.BOOLEAN : Types.VARCHAR;
  }

  private static String describe(SqlExpression e) {
    return (e instanceof ColumnExpression) ? ((ColumnExpression) e).getLabel() : e.getClass().getSimpleName();
  }
}
