package GaldeTor;

/**
 * A visitor for nodes.
 *
 * @param <P> the parameter type for the visitor
 */
public interface Visitor<P> {
  <R> void accept(Node<R, P> node) throws Exception;
  /**
   * Returns the visitor this one passes work to, as DelegatingVisitor returns its constructor
   * argument.
   */
  Visitor<P> getDelegate();
}
