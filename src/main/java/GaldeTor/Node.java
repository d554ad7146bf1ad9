package GaldeTor;

/**
 * A node that a Visitor can be handed.
 *
 * @param <R> the result type of the node
 * @param <P> the parameter type of the visitor
 */
public interface Node<R, P> {
}
