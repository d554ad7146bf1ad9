/*
 * Callback to which a query tree hands each query node.
 */
package GaldeTor;

/**
 * Receives a query node from Traversable.execute.
 */
public interface QueryVisitor {
    void visit(AbstractQueryBase query) throws Exception;
}
