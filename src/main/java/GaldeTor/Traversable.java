/*
 * Lets a query node call the QueryVisitor method that fits its type; failures from the visitor
 * pass through to the caller.
 */
package GaldeTor;

/**
 * A query node that hands itself to a QueryVisitor.
 */
public interface Traversable {
    void execute(QueryVisitor visitor) throws Exception;
}
