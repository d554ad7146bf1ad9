/*
 * Lets a query part, such as a FROM subquery, hand back the statement it wraps.
 */
package GaldeTor;

/**
 * A node of a query that is itself a statement, such as a subquery in FROM.
 */
public interface QueryNode {
    SqlStatement getStatement();
}
