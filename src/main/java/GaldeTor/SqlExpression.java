/*
 * Base of every parsed expression node. getType builds a new SqlType on each call, so compare
 * results by code, not by identity.
 */
package GaldeTor;

import java.sql.Types;

/**
 * The root of the expression tree of a parsed query: columns, constants, parameters, predicates
 * and AND/OR/NOT nodes.
 */
public abstract class SqlExpression {

    /**
     * The type of the expression's value; OTHER when the parser cannot tell.
     */
    public SqlType getType() {
        return new SqlType(Types.OTHER);
    }
}
