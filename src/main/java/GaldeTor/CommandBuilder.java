/*
 * Subclasses implement encode(). setQuery must run first: it copies the SELECT's parts into the
 * protected fields that encode reads, then stores the result in payload, which getPayload returns.
 * The write helpers all append to a BsonWriter as nested startElement/endElement pairs, each pair
 * opening one BSON element with a type code. Values reach the writer as text plus a type code,
 * chosen from the Java type and, for strings, from the column's SQL type. ? marks are resolved
 * against parameters at write time.
 */
package GaldeTor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Base of the builders that turn the parts of a parsed SELECT into a MongoDB command document.
 * setQuery takes the parts; subclasses write them in encode(). Conditions are written as MongoDB
 * query documents: AND, OR and NOT become $and, $or and $nor, a comparison f: {$op: value}.
 */
abstract class CommandBuilder {

    /**
     * The OP_QUERY wrapper of the command: modifiers is the read preference mode of the
     * connection (ReadPreference), sent as $readPreference, or null.
     */
    protected static class CommandQuery {
        /**
         * Stays null when the connection property is missing or blank.
         */
        protected String modifiers;
    }

    protected final DbConnection connection;

    protected final ConnectionSettings settings;

    protected final CommandQuery query = new CommandQuery();

    protected CollectionRef collection;

    protected ObjectList<ColumnExpression> columns;

    protected SqlExpression matchExpr;

    protected SqlExpression havingExpr;

    protected ObjectList<SqlExpression> groupKeys;

    protected boolean groupAll;

    protected ObjectList<SortColumn> sortSpec;

    /**
     * -1 means none, for both.
     */
    protected int limitCount = -1;

    protected int skipCount = -1;

    /**
     * Null until setQuery runs encode.
     */
    protected byte[] payload;

    /**
     * True when * stands beside other items of the select list.
     */
    protected boolean allColumns;

    /**
     * The bound values of the query's ? marks.
     */
    protected ObjectList<Attribute> parameters = new ObjectList<Attribute>();

    protected CommandBuilder(DbConnection connection, ConnectionSettings settings) {
        this.connection = connection;
        this.settings = settings;
        // The value is trimmed, so " secondary " is stored as "secondary".
        if (connection != null && StringChecks.hasText(connection.getProperty("readpreference")))
            this.query.modifiers = connection.getProperty("readpreference").trim();
    }

    /**
     * Takes the parts of a parsed SELECT and encodes the command into the payload. A select list
     * with an aggregate but no GROUP BY groups all documents into one.
     */
    public void setQuery(SelectQuery select) {
        this.collection = select.getTable();
        // AllColumns items are left out of columns. A bare SELECT * leaves columns empty and
        // allColumns false.
        this.columns = new ObjectList<ColumnExpression>();
        for (ColumnExpression e : select.getExpressions())
            if (!(e instanceof AllColumns))
                this.columns.add(e);
        this.allColumns = !this.columns.isEmpty() && select.indexOfAllColumns() >= 0;
        this.matchExpr = select.getCriteria();
        this.groupKeys = select.getGroupBy();
        // Example: SELECT COUNT(*) FROM c has an aggregate and no GROUP BY, so groupKeys becomes
        // an empty list, meaning one group holding every document.
        if (this.groupKeys == null && select.hasAggregates())
            this.groupKeys = new ObjectList<SqlExpression>();
        this.groupAll = select.isDistinct();
        this.havingExpr = select.getHaving();
        // Must come after columns is filled, because it checks columns for duplicates and appends
        // to it.
        addAggregates(this.havingExpr);
        this.sortSpec = select.getOrderBy();
        this.limitCount = select.getLimit();
        this.skipCount = select.getSkip();
        this.parameters = select.getAttributes();
        // encode runs last, once every field is set.
        this.payload = encode();
    }

    /**
     * Adds each aggregate a HAVING condition tests that the select list lacks, so $group computes it.
     */
    private void addAggregates(Object expr) {
        // Walks AND, OR and NOT trees. HAVING SUM(x) > 5 AND COUNT(*) > 1 adds SUM(x) and COUNT(*)
        // when the select list lacks them; null or any other expression is ignored.
        if (expr instanceof OperatorNode) {
            addAggregates(((OperatorNode) expr).getLeft());
            addAggregates(((OperatorNode) expr).getRight());
        } else if (expr instanceof Predicate && ((Predicate) expr).getLeft() instanceof AggregateFunction
                && BsonHelper.INSTANCE.findColumn(this.columns, (ColumnExpression) ((Predicate) expr).getLeft()) == null) {
            this.columns.add((ColumnExpression) ((Predicate) expr).getLeft());
        }
    }

    protected abstract byte[] encode();

    protected byte[] getPayload() {
        return this.payload;
    }

    /**
     * Writes the fields of a query document for a condition.
     */
    protected void writeCondition(BsonWriter writer, SqlExpression expr) {
        if (expr instanceof Predicate) {
            writeExpression(writer, (Predicate) expr);
            return;
        }
        if (!(expr instanceof OperatorNode))
            throw new OpException("CommandBuilder", "The condition is not supported.");
        OperatorNode node = (OperatorNode) expr;
        String op;
        // NOT maps to $nor over its single operand, which matches the documents that fail it.
        if (node.getOperator() == OperatorNode.AND)
            op = "$and";
        else if (node.getOperator() == OperatorNode.OR)
            op = "$or";
        else if (node.getOperator() == OperatorNode.NOT)
            op = "$nor";
        else
            throw new OpException("CommandBuilder", "The operator " + node.getOperator() + " is not supported.");
        // An array (type 4) whose elements, named "0" and "1", are documents (type 3). a AND b
        // becomes {$and: [{a}, {b}]}, and longer chains nest.
        writer.startElement(op, 4);
        writer.startElement("0", 3);
        writeCondition(writer, (SqlExpression) node.getLeft());
        writer.endElement();
        // NOT has no right operand, so its array has one element.
        if (node.getRight() != null) {
            writer.startElement("1", 3);
            writeCondition(writer, (SqlExpression) node.getRight());
            writer.endElement();
        }
        writer.endElement();
    }

    /**
     * Writes field: {$op: value}. The value takes the column's type when its metadata gives one,
     * else its own; LIKE becomes an anchored regular expression that ignores case.
     */
    protected void writeExpression(BsonWriter writer, Predicate expr) {
        if (!(expr.getLeft() instanceof ColumnExpression))
            throw new OpException("CommandBuilder", "A condition must compare a column with a value.");
        ColumnExpression column = (ColumnExpression) expr.getLeft();
        // Without metadata the type is OTHER and writeValue keeps the value's own type. An
        // ObjectId column is marked ROWID so its text goes out as an ObjectId; any other column
        // uses its SQL type code.
        int columnType = (column.getMetadata() == null) ? Types.OTHER
                : "bson:ObjectId".equals(column.getMetadata().getSchema().getTypeName()) ? Types.ROWID : column.getType().getCode();
        writer.startElement(fieldName(column.getName()), 3);
        String op = expr.getOperator().getMongoName();
        // The right side must be a ValueList. Its items become array elements "0", "1" and so on,
        // each converted to the column's type.
        if (expr.getOperator() == Predicate.Operator.IN) {
            writer.startElement(op, 4);
            ObjectList<SqlExpression> items = ((ValueList) expr.getRight()).getItems();
            for (int i = 0; i < items.size(); i++)
                writeValue(writer, i + "", valueOf(items.get(i)), columnType);
            writer.endElement();
        } else if (expr.getOperator() == Predicate.Operator.LIKE) {
            writer.startElement(op, 2);
            writer.setValue(likeToRegex(String.valueOf(valueOf(expr.getRight()))));
            writer.endElement();
            writer.startElement("$options", 2);
            writer.setValue("i");
            writer.endElement();
        } else {
            writeValue(writer, op, valueOf(expr.getRight()), columnType);
        }
        writer.endElement();
    }

    /**
     * Writes field: 1 for each ascending column and field: -1 for each other.
     */
    protected void writeSortSpec(BsonWriter writer, ObjectList<SortColumn> sort) {
        for (SortColumn col : sort) {
            // Type code 16 is an int32, with the value passed as the text "1" or "-1".
            writer.startElement(fieldName(col.getName()), 16);
            writer.setValue((col.getDirection() == SortDirection.Asc) ? "1" : "-1");
            writer.endElement();
        }
    }

    /**
     * The field a column names in the documents the command reads.
     */
    protected String fieldName(String column) {
        // Returns the column unchanged here; subclasses can override it to map a column onto
        // another field path.
        return column;
    }

    /**
     * Writes $readPreference: {mode: modifiers} beside the $query of the command.
     */
    protected void writeModifiers(BsonWriter writer, String modifiers) {
        // A document (type 3) holding one string (type 2) named mode.
        writer.startElement("$readPreference", 3);
        writer.startElement("mode", 2);
        writer.setValue(modifiers);
        writer.endElement();
        writer.endElement();
    }

    /**
     * The value of a constant, or the bound value of a ? mark.
     */
    private Object valueOf(SqlExpression expr) {
        if (expr instanceof ConstantExpression)
            return ((ConstantExpression) expr).getValue();
        if (expr instanceof ParameterExpression) {
            int index = ((ParameterExpression) expr).getIndex();
            // Indexes start at 0 and the message counts from 1: index 2 with two bound values
            // reports parameter 3.
            if (this.parameters == null || index >= this.parameters.size())
                throw new OpException("CommandBuilder", "No value is bound to parameter " + (index + 1) + ".");
            return this.parameters.get(index).getValue();
        }
        throw new OpException("CommandBuilder", "A condition must compare a column with a value.");
    }

    /**
     * Writes one value as the BSON type of its Java type; text compared with a numeric, boolean or
     * date column is converted to that type first, and text compared with an ObjectId column
     * (given as ROWID) is sent as an ObjectId.
     */
    private void writeValue(BsonWriter writer, String name, Object value, int columnType) {
        // Only strings are converted; any other value keeps its Java type.
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                switch (columnType) {
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                        // Goes through BigDecimal so that "42.0" gives 42L, while "4.5" or a value
                        // beyond long's range throws ArithmeticException.
                        value = new BigDecimal(s).longValueExact();
                        break;
                    case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                        value = Double.valueOf(s);
                        break;
                    case Types.BIT: case Types.BOOLEAN:
                        // Boolean.valueOf never throws: any text except "true", in any case, gives
                        // false.
                        value = Boolean.valueOf(s);
                        break;
                    case Types.DATE: case Types.TIMESTAMP:
                        // Text with T at index 10 is parsed as an ISO local date-time. A
                        // 10-character date gets midnight appended, and anything else must already
                        // be in Timestamp's "yyyy-mm-dd hh:mm:ss" form.
                        value = (s.indexOf('T') == 10) ? Timestamp.valueOf(java.time.LocalDateTime.parse(s))
                                : Timestamp.valueOf((s.length() == 10) ? s + " 00:00:00" : s);
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException | ArithmeticException | java.time.DateTimeException ex) {
                throw new OpException("CommandBuilder", "'" + value + "' is not a valid value for the column type " + columnType + ".");
            }
        }
        int type;
        // The text is the value's toString, except for dates, which become epoch milliseconds
        // below.
        String text = (value == null) ? null : value.toString();
        // The codes follow BSON: 10 null, 8 boolean, 16 int32, 18 int64, 1 double, 9 UTC datetime,
        // 7 ObjectId, 2 string.
        if (value == null) {
            type = 10;
        } else if (value instanceof Boolean) {
            type = 8;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            type = 16;
        } else if (value instanceof Long) {
            // A Long from the integer conversion above also takes this branch.
            type = 18;
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            type = 1;
        } else if (value instanceof java.util.Date) {
            type = 9;
            text = ((java.util.Date) value).getTime() + "";
        } else {
            // Any other object, strings included, is sent as text, or as an ObjectId when the
            // column is ROWID.
            type = (columnType == Types.ROWID) ? 7 : 2;
        }
        writer.startElement(name, type);
        writer.setValue(text);
        writer.endElement();
    }

    /**
     * A LIKE pattern as an anchored regular expression: % matches any run of characters, _ one
     * character, and everything else itself.
     */
    static String likeToRegex(String pattern) {
        // Example: "a_c%" gives "^a.c.*$", and a literal "." in the pattern becomes "\.".
        StringBuilder sb = new StringBuilder("^");
        for (char ch : pattern.toCharArray()) {
            if (ch == '%')
                sb.append(".*");
            else if (ch == '_')
                sb.append('.');
            else if ("\\^$.|?*+()[]{}".indexOf(ch) >= 0)
                sb.append('\\').append(ch);
            else
                sb.append(ch);
        }
        return sb.append('$').toString();
    }
}
