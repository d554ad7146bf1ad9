/*
 * Each parser instance handles one statement. parse first rewrites quoted names into placeholders,
 * hands the text to JSqlParser, then walks the PlainSelect clause by clause, filling a
 * SelectQuery. The fields quotedNames, query and table are shared by every helper, so the order of
 * steps matters: quoteNames must run before any name lookup, the FROM collection must be set
 * before columns are resolved against it, and the select list must be filled before ORDER BY
 * positions are read. Conditions go through condition, which reaches leaf values through operand.
 * Both fall back to field and call for columns and functions, and every failure is an OpException
 * built by error.
 */
package GaldeTor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Turns the text of a SELECT into the query model, with JSqlParser doing the parsing. Names in
 * [brackets] or "double quotes" are kept whole, dots included: they are swapped for placeholders
 * before parsing, because JSqlParser splits a quoted name at its dots.
 */
final class SqlParser {
    /**
     * A placeholder is this prefix, a counter and a closing double quote, so JSqlParser reads it
     * as one quoted identifier and never splits it. The counter is the map's size at the time, so
     * the first is numbered 0 and numbers never repeat within one parse.
     */
    private static final String PLACEHOLDER = "\"__q";
    /** Each comparison: its class, its operator, and the operator with the sides swapped. */
    private static final Object[][] COMPARISONS = {
            { EqualsTo.class, Predicate.Operator.EQ, Predicate.Operator.EQ },
            { NotEqualsTo.class, Predicate.Operator.NE, Predicate.Operator.NE },
            { GreaterThan.class, Predicate.Operator.GT, Predicate.Operator.LT },
            { GreaterThanEquals.class, Predicate.Operator.GE, Predicate.Operator.LE },
            { MinorThan.class, Predicate.Operator.LT, Predicate.Operator.GT },
            { MinorThanEquals.class, Predicate.Operator.LE, Predicate.Operator.GE } };

    /**
     * Maps each placeholder, quotes included, to the name it replaced. quoteNames fills it, and
     * name and text read it back.
     */
    private final Map<String, String> quotedNames = new HashMap<String, String>();

    /**
     * The query being built. The helpers write into it, and operand numbers each ? mark from the
     * size of its attribute list.
     */
    private SelectQuery query;

    /**
     * The FROM collection. field compares a column's first part against its name and alias to
     * decide whether that part is a qualifier.
     */
    private CollectionRef table;

    SelectQuery parse(String text) {
        Statement statement;
        try {
            // The text JSqlParser sees has every bracketed or double-quoted name replaced, so a
            // dotted name such as [a.b] reaches it as a single identifier.
            statement = CCJSqlParserUtil.parse(quoteNames(text));
        } catch (JSQLParserException ex) {
            // Only the first line of the innermost cause is reported; see describe.
            throw error("Syntax error in the SQL statement: " + describe(ex));
        }
        // Anything JSqlParser does not return as a PlainSelect fails here, including statements
        // other than SELECT.
        if (!(statement instanceof PlainSelect))
            throw error("Only a single SELECT statement is supported: " + text);
        PlainSelect select = (PlainSelect) statement;

        this.query = new SelectQuery(null);
        // Only a named table or a parenthesized subquery may follow FROM. A missing FROM also
        // fails here, because null is an instance of neither type.
        if (!(select.getFromItem() instanceof Table) && !(select.getFromItem() instanceof ParenthesedSelect))
            throw error("The SELECT must name one collection after FROM.");
        if (select.getJoins() != null && select.getJoins().size() > 0)
            throw error("Joins are not supported.");
        // The collection is resolved before the select list, WHERE and ORDER BY, because field
        // reads this.table to strip qualifiers.
        if (select.getFromItem() instanceof ParenthesedSelect) {
            this.table = derived((ParenthesedSelect) select.getFromItem());
        } else {
            Table from = (Table) select.getFromItem();
            this.table = new CollectionRef(name(from.getSchemaName()), name(from.getName()),
                    (from.getAlias() == null) ? null : name(from.getAlias().getName()));
        }
        this.query.setTable(this.table);
        this.query.distinct = select.getDistinct() != null;

        // Select items are added in order, so expressions holds them at the positions ORDER BY
        // numbers refer to. A ? inside a scalar function's arguments here is numbered before any ?
        // in WHERE.
        for (SelectItem<?> item : select.getSelectItems())
            addSelectItem(item.getExpression(), (item.getAlias() == null) ? null : name(item.getAlias().getName()));
        if (select.getWhere() != null)
            this.query.criteria = condition(select.getWhere());
        if (select.getGroupBy() != null) {
            this.query.groupBy = new ObjectList<SqlExpression>();
            // Each GROUP BY entry must be a plain column; an expression or a position number
            // fails.
            for (Expression e : select.getGroupBy().getGroupByExpressionList()) {
                if (!(e instanceof Column))
                    throw error("GROUP BY takes only columns: " + e);
                this.query.groupBy.add(field((Column) e, null));
            }
        }
        if (select.getHaving() != null)
            this.query.having = condition(select.getHaving());
        // ORDER BY runs after the select list, because a position such as ORDER BY 2 is looked up
        // in expressions.
        if (select.getOrderByElements() != null)
            for (OrderByElement o : select.getOrderByElements())
                this.query.orderBy.add(new SortColumn(sortExpression(o.getExpression()),
                        o.isAsc() ? SortDirection.Asc : SortDirection.Desc));
        // Limits are read in clause order, and each later one overwrites the earlier. A separate
        // OFFSET clause replaces an offset given inside LIMIT, and FETCH or TOP replaces the LIMIT
        // count.
        if (select.getLimit() != null) {
            this.query.limit = number(select.getLimit().getRowCount(), "LIMIT");
            if (select.getLimit().getOffset() != null)
                this.query.skip = number(select.getLimit().getOffset(), "OFFSET");
        }
        if (select.getOffset() != null)
            this.query.skip = number(select.getOffset().getOffset(), "OFFSET");
        if (select.getFetch() != null)
            this.query.limit = number(select.getFetch().getExpression(), "FETCH");
        if (select.getTop() != null)
            this.query.limit = number(select.getTop().getExpression(), "TOP");
        return this.query;
    }

    /**
     * A * adds an AllColumns expression but no column spec. A column or a function adds both the
     * expression and a ColumnSpec, or an AggregateColumnSpec for an aggregate, each tied to the
     * FROM collection.
     */
    private void addSelectItem(Expression e, String alias) {
        if (e instanceof net.sf.jsqlparser.statement.select.AllColumns) {
            this.query.expressions.add(new AllColumns());
            return;
        }
        ColumnExpression column;
        if (e instanceof Column)
            column = field((Column) e, alias);
        else if (e instanceof Function)
            column = call((Function) e, alias);
        else
            throw error("The select item " + e + " is not supported.");
        this.query.expressions.add(column);
        // A nested field keeps its dotted path as its name, which is also its flattened column name.
        String name = (column instanceof AggregateFunction) ? column.getLabel() : column.getName();
        this.query.getColumns().add((column instanceof AggregateFunction)
                ? new AggregateColumnSpec(name, alias, this.table, (AggregateFunction) column) : new ColumnSpec(name, alias, this.table));
    }

    /**
     * A column of ORDER BY: a field, a function call, an aggregate, or a 1-based position in the select list.
     */
    private SqlExpression sortExpression(Expression e) {
        // ORDER BY 2 returns the second select item object itself, so sorting reuses that
        // expression. A position of 0, one past the end of the list, or one that points at a *
        // fails.
        if (e instanceof LongValue) {
            int n = (int) ((LongValue) e).getValue();
            if (n < 1 || n > this.query.expressions.size() || this.query.expressions.get(n - 1) instanceof AllColumns)
                throw error("ORDER BY position " + n + " is not in the select list.");
            return this.query.expressions.get(n - 1);
        }
        if (e instanceof Column)
            return field((Column) e, null);
        if (e instanceof Function)
            return call((Function) e, null);
        throw error("ORDER BY takes only columns, function calls, aggregates and positions: " + e);
    }

    /**
     * Maps a WHERE or HAVING tree onto OperatorNode and Predicate nodes. A one-item
     * ExpressionList, such as a parenthesized condition, is unwrapped so that (a = 1) reads as a =
     * 1.
     */
    private SqlExpression condition(Expression e) {
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1)
            return condition(((ExpressionList<?>) e).get(0));
        if (e instanceof AndExpression)
            return new OperatorNode(condition(((AndExpression) e).getLeftExpression()),
                    condition(((AndExpression) e).getRightExpression()), OperatorNode.AND);
        if (e instanceof OrExpression)
            return new OperatorNode(condition(((OrExpression) e).getLeftExpression()),
                    condition(((OrExpression) e).getRightExpression()), OperatorNode.OR);
        if (e instanceof NotExpression)
            return new OperatorNode(condition(((NotExpression) e).getExpression()), null, OperatorNode.NOT);
        // IS NULL becomes an EQ predicate against a NULL constant, and IS NOT NULL becomes an NE
        // predicate, so col IS NOT NULL reads as col NE NULL.
        if (e instanceof IsNullExpression) {
            IsNullExpression n = (IsNullExpression) e;
            return new Predicate(operand(n.getLeftExpression()), n.isNot() ? Predicate.Operator.NE
                    : Predicate.Operator.EQ, new ConstantExpression(new ConstantValue(Types.NULL, null)));
        }
        if (e instanceof InExpression) {
            InExpression in = (InExpression) e;
            // Only a literal list is accepted; IN with a subquery fails.
            if (!(in.getRightExpression() instanceof ExpressionList))
                throw error("IN takes a list of values: " + e);
            ValueList values = new ValueList();
            // Each value goes through operand, so ? marks in the list are numbered left to right,
            // and NOT IN wraps the finished IN predicate in a NOT node.
            for (Expression v : (ExpressionList<?>) in.getRightExpression())
                values.getItems().add(operand(v));
            return not(new Predicate(operand(in.getLeftExpression()), Predicate.Operator.IN, values), in.isNot());
        }
        if (e instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) e;
            // ESCAPE, and any keyword of LikeExpression other than plain LIKE, is rejected.
            if (like.getEscape() != null || like.getLikeKeyWord() != LikeExpression.KeyWord.LIKE)
                throw error("Only LIKE without ESCAPE is supported: " + e);
            return not(new Predicate(operand(like.getLeftExpression()), Predicate.Operator.LIKE,
                    operand(like.getRightExpression())), like.isNot());
        }
        // The first row of COMPARISONS whose class matches gives the operator. The third column is
        // used only when the two sides are swapped.
        for (Object[] c : COMPARISONS) {
            if (((Class<?>) c[0]).isInstance(e)) {
                net.sf.jsqlparser.expression.BinaryExpression b = (net.sf.jsqlparser.expression.BinaryExpression) e;
                SqlExpression left = operand(b.getLeftExpression());
                SqlExpression right = operand(b.getRightExpression());
                // A value or a call on the left, as in 5 < qty or PI() < qty, is turned round so that the column comes first.
                if ((!(left instanceof ColumnExpression) || left instanceof FunctionCall) && right instanceof ColumnExpression && !(right instanceof FunctionCall))
                    return new Predicate(right, (Predicate.Operator) c[2], left);
                // When both sides are plain columns, or neither is, the order is kept as written,
                // so qty > price and 1 = 1 stay unchanged.
                return new Predicate(left, (Predicate.Operator) c[1], right);
            }
        }
        throw error("The condition " + e + " is not supported.");
    }

    private static SqlExpression not(SqlExpression e, boolean not) {
        return not ? new OperatorNode(e, null, OperatorNode.NOT) : e;
    }

    /**
     * Turns one leaf of a condition or a function argument into a field, a call, a parameter or a
     * constant; any other expression fails.
     */
    private SqlExpression operand(Expression e) {
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1)
            return operand(((ExpressionList<?>) e).get(0));
        if (e instanceof Column)
            return field((Column) e, null);
        if (e instanceof Function)
            return call((Function) e, null);
        if (e instanceof JdbcParameter) {
            // ? marks are numbered in the order operand meets them. The first becomes attribute
            // @p1 with ParameterExpression index 0, the second @p2 with index 1.
            int index = this.query.getAttributes().size();
            this.query.getAttributes().add(new Attribute("@p" + (index + 1), Types.OTHER, null));
            return new ParameterExpression(index);
        }
        // Only a minus before a numeric literal is folded into the constant. A plus sign, or a
        // minus before a column or a ?, matches no later case and ends in the error.
        if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
            SqlExpression v = operand(((SignedExpression) e).getExpression());
            Object n = (v instanceof ConstantExpression) ? ((ConstantExpression) v).getValue() : null;
            if (n instanceof Integer)
                return constant(Types.INTEGER, -(Integer) n);
            if (n instanceof Long)
                return constant(Types.BIGINT, -(Long) n);
            if (n instanceof Double)
                return constant(Types.DOUBLE, -(Double) n);
        }
        if (e instanceof StringValue)
            return constant(Types.VARCHAR, ((StringValue) e).getValue().replace("''", "'"));
        if (e instanceof LongValue) {
            long n = ((LongValue) e).getValue();
            // A value is INTEGER when it survives a round trip through int. For example, 42 stays
            // INTEGER, while 3000000000 becomes BIGINT.
            return (n == (int) n) ? constant(Types.INTEGER, (int) n) : constant(Types.BIGINT, n);
        }
        if (e instanceof DoubleValue)
            return constant(Types.DOUBLE, ((DoubleValue) e).getValue());
        if (e instanceof BooleanValue)
            return constant(Types.BOOLEAN, ((BooleanValue) e).getValue());
        if (e instanceof NullValue)
            return constant(Types.NULL, null);
        if (e instanceof TimestampValue)
            return constant(Types.TIMESTAMP, ((TimestampValue) e).getValue());
        if (e instanceof DateValue)
            return constant(Types.DATE, ((DateValue) e).getValue());
        throw error("The expression " + e + " is not supported.");
    }

    private static ConstantExpression constant(int type, Object value) {
        return new ConstantExpression(new ConstantValue(type, value));
    }

    /**
     * A column reference. A first part that names the collection or its alias qualifies the
     * column; any other dotted name is the path of a nested field, such as address.city.
     */
    private FieldReference field(Column c, String alias) {
        // Collects the schema, table and column parts in order; for a three-part name a.b.c,
        // JSqlParser gives a as the schema and b as the table.
        List<String> parts = new ArrayList<String>();
        if (c.getTable() != null) {
            if (c.getTable().getSchemaName() != null)
                parts.add(name(c.getTable().getSchemaName()));
            if (c.getTable().getName() != null)
                parts.add(name(c.getTable().getName()));
        }
        parts.add(name(c.getColumnName()));
        String qualifier = null;
        // The match ignores case and tries both name and alias. With FROM orders o, o.address.city
        // yields qualifier o and name address.city, while address.city keeps the whole dotted name
        // with no qualifier.
        if (parts.size() > 1 && (parts.get(0).equalsIgnoreCase(this.table.getName())
                || parts.get(0).equalsIgnoreCase(this.table.getAlias())))
            qualifier = parts.remove(0);
        return new FieldReference(qualifier, String.join(".", parts), alias);
    }

    /**
     * A subquery in FROM: its text, with bracketed names given back, parsed as a statement of its own.
     */
    private CollectionRef derived(ParenthesedSelect sub) {
        // The alias is required because it becomes the name of the derived collection.
        if (sub.getAlias() == null)
            throw error("A subquery in FROM needs an alias.");
        // text gives back the bracketed names, so the inner SELECT is parsed afresh by its own
        // SqlParser, with its own placeholder map.
        SqlStatement inner = SqlStatement.parse(text(sub.getSelect()));
        // The inner query's ? marks would be numbered in its own attribute list, not in the outer
        // query's, so they are refused.
        if (inner.getSelect().getAttributes().size() > 0)
            throw error("A subquery in FROM takes no ? marks.");
        return new CollectionRef(inner, name(sub.getAlias().getName()));
    }

    /**
     * A scalar function known to FunctionRegistry, else an aggregate.
     */
    private ColumnExpression call(Function f, String alias) {
        // A name unknown to FunctionRegistry, COUNT(*), and any DISTINCT call all go to aggregate,
        // which accepts only the five aggregates. Every other call becomes a FunctionCall with an
        // upper-cased name.
        if (FunctionRegistry.find(f.getName()) == null || f.isAllColumns() || f.isDistinct())
            return aggregate(f, alias);
        ObjectList<SqlExpression> arguments = new ObjectList<SqlExpression>();
        if (f.getParameters() != null)
            for (Expression p : f.getParameters())
                arguments.add(operand(p));
        // text(f) keeps the call's SQL as written, with quoted names restored in brackets.
        return new FunctionCall(f.getName().toUpperCase(), arguments, text(f), alias);
    }

    /**
     * A part of the statement as JSqlParser prints it, with the quoted names in [brackets].
     */
    private String text(Object part) {
        // Each placeholder in the printed text is replaced by its name in brackets, with any ]
        // doubled, so a name a]b comes back as [a]]b].
        String text = part.toString();
        for (Map.Entry<String, String> q : this.quotedNames.entrySet())
            text = text.replace(q.getKey(), "[" + q.getValue().replace("]", "]]") + "]");
        return text;
    }

    private AggregateFunction aggregate(Function f, String alias) {
        // The name is lower-cased for matching and for the node. The displayed text keeps the case
        // as written: Sum(qty) has the name sum but the text Sum(qty).
        String name = f.getName().toLowerCase();
        if (!name.equals("count") && !name.equals("sum") && !name.equals("avg") && !name.equals("min")
                && !name.equals("max"))
            throw error("The function " + f.getName() + " is not supported.");
        ColumnExpression argument;
        // The argument is either a *, given as COUNT(*) or as a single AllColumns parameter, or
        // exactly one column. No argument, several arguments, or an expression all fail.
        if (f.isAllColumns() || (f.getParameters() != null && f.getParameters().size() == 1
                && f.getParameters().get(0) instanceof net.sf.jsqlparser.statement.select.AllColumns))
            argument = new AllColumns();
        else if (f.getParameters() != null && f.getParameters().size() == 1 && f.getParameters().get(0) instanceof Column)
            argument = field((Column) f.getParameters().get(0), null);
        else
            throw error("The function " + f.getName() + " takes one column: " + f);
        // DISTINCT turns count into count_distinct; sum(DISTINCT x) and the other aggregates fail.
        if (f.isDistinct()) {
            if (!name.equals("count"))
                throw error("DISTINCT is supported only in COUNT: " + f);
            name = "count_distinct";
        }
        List<Object> arguments = new ArrayList<Object>();
        arguments.add(argument);
        // The text is rebuilt from the call's name and the argument's name, so count(DISTINCT qty)
        // is reproduced with DISTINCT and a single space.
        String text = f.getName() + "(" + (f.isDistinct() ? "DISTINCT " : "") + argument.getName() + ")";
        return new AggregateFunction(name, arguments, text, alias);
    }

    private int number(Expression e, String clause) {
        // Only a literal whole number is accepted; LIMIT ? and expressions fail.
        if (!(e instanceof LongValue))
            throw error(clause + " takes a whole number: " + e);
        return (int) ((LongValue) e).getValue();
    }

    /**
     * Removes the quotes of a name, and gives a placeholder back its bracketed or quoted name.
     */
    private String name(String name) {
        if (name == null)
            return null;
        // A placeholder maps back to its original name exactly, dots and inner quotes included,
        // before any unquoting.
        String original = this.quotedNames.get(name);
        if (original != null)
            return original;
        // Strips one pair of double quotes. The length check keeps a lone " from being cut.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1);
        return name;
    }

    /**
     * Swaps each [name] and "name" outside string literals for a placeholder identifier.
     */
    private String quoteNames(String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // String literals are copied as they are, so brackets or double quotes inside 'a [b]'
            // are left untouched. A doubled '' stays inside the literal and does not end it.
            if (ch == '\'') {
                int end = i + 1;
                while (end < text.length()) {
                    if (text.charAt(end) == '\'') {
                        if (end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                // end is at the closing quote, so copying runs one past it. An unclosed literal
                // runs to the end of the text, and the min keeps the bound in range.
                end = Math.min(end + 1, text.length());
                sb.append(text, i, end);
                i = end;
            } else if (ch == '[' || ch == '"') {
                char close = (ch == '[') ? ']' : '"';
                StringBuilder name = new StringBuilder();
                int end = i + 1;
                while (end < text.length()) {
                    // A doubled closing character stands for one, so [a]]b] gives the name a]b and
                    // "a""b" gives a"b.
                    if (text.charAt(end) == close) {
                        if (end + 1 < text.length() && text.charAt(end + 1) == close) {
                            end++;
                        } else {
                            break;
                        }
                    }
                    name.append(text.charAt(end));
                    end++;
                }
                // Reaching the end without a single closing character means the name was never
                // closed.
                if (end >= text.length())
                    throw error("The quoted name is not closed with " + close + ": " + text.substring(i));
                // The first quoted name becomes "__q0" and the second "__q1", each mapped to its
                // unquoted name.
                String placeholder = PLACEHOLDER + this.quotedNames.size() + "\"";
                this.quotedNames.put(placeholder, name.toString());
                sb.append(placeholder);
                // Resumes just past the closing character.
                i = end + 1;
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The first line of the innermost parse error, which names the token and its position.
     */
    private static String describe(Throwable ex) {
        // Walks to the innermost cause; the self-reference test stops an exception that names
        // itself as its cause.
        while (ex.getCause() != null && ex.getCause() != ex)
            ex = ex.getCause();
        String msg = ExceptionFormatter.messageOf(ex).trim();
        int eol = msg.indexOf('\n');
        // Keeps only the first line, which names the token and its position.
        if (eol > 0)
            msg = msg.substring(0, eol).trim();
        return msg.replace(", in lexical state DEFAULT", "");
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...) and the
     * compiler sees that branch end.
     */
    private static OpException error(String message) {
        return new OpException("SqlStatement", message);
    }
}
