/*
 * An immutable comparison node holding two sides and an Operator. The enum pairs each comparison
 * with a MongoDB query operator name, read through getMongoName.
 */
package GaldeTor;

/**
 * A comparison: left operator right. IS NULL is EQ against a NULL constant; the right side of IN
 * is a ValueList and that of LIKE a pattern.
 */
public class Predicate extends SqlExpression {

    /**
     * The comparison operators with the MongoDB query operator each one becomes.
     */
    public enum Operator {
        /**
         * LE and GE use the $lte and $gte spellings. LIKE becomes $regex because MongoDB has no
         * like operator.
         */
        EQ("$eq"), NE("$ne"), LT("$lt"), LE("$lte"), GT("$gt"), GE("$gte"), IN("$in"), LIKE("$regex");

        private final String mongoName;

        Operator(String mongoName) {
            this.mongoName = mongoName;
        }

        public String getMongoName() {
            return this.mongoName;
        }
    }

    private final SqlExpression left;

    private final Operator operator;

    private final SqlExpression right;

    public Predicate(SqlExpression left, Operator operator, SqlExpression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public SqlExpression getLeft() {
        return this.left;
    }

    public Operator getOperator() {
        return this.operator;
    }

    public SqlExpression getRight() {
        return this.right;
    }
}
