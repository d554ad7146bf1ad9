package GaldeTor;

/**
 * A visitor that keeps a reference to another visitor and passes non-null nodes to {@link #visit}.
 *
 * @param <P> the parameter type for the visitor
 */
public abstract class DelegatingVisitor<P> implements Visitor<P> {
  Visitor<P> delegate;

  public DelegatingVisitor(Visitor<P> delegate) {
    this.delegate = delegate;
  }

  /**
   * Null nodes are skipped without error. Exceptions from visit reach the caller unchanged.
   */
  @Override
  public <R> void accept(Node<R, P> node) throws Exception {
    try {
      if (node != null) {
        visit(node);
      }
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  protected abstract <R> void visit(Node<R, P> node) throws Exception;

  @Override
  public Visitor<P> getDelegate() {
    return delegate;
  }
}
