/*
 * rewriteCriteria sets the clause and table, then walks the WHERE tree depth first. Each node is
 * rebuilt from operands that have already been rewritten. Leaves such as columns and constants
 * come back unchanged unless a subclass override replaces them.
 */
package GaldeTor;

/**
 * Walks a condition of a query and rebuilds it from what rewrite returns for each node; a
 * subclass replaces the nodes it knows.
 */
public class ExpressionRewriter {
  /** The clause being rewritten. */
  public enum Clause {
    CRITERIA
  }

  protected Clause clause;

  /** The table the query reads. */
  protected CollectionRef currentTable;

  /**
   * Rewrites the WHERE condition of the query in place.
   */
  public void rewriteCriteria(SelectQuery query) throws Exception {
    // Without a WHERE condition nothing changes, and clause and currentTable keep their earlier
    // values.
    if (query.criteria != null) {
      clause = Clause.CRITERIA;
      currentTable = query.getTable();
      query.criteria = rewrite(query.criteria);
    }
  }

  /**
   * The expression with its operands rewritten; a leaf as it is.
   */
  protected SqlExpression rewrite(SqlExpression expr) throws Exception {
    if (expr instanceof Predicate) {
      Predicate p = (Predicate) expr;
      // Predicates and operator nodes are always rebuilt as new objects, even when no operand
      // changed, while a ValueList is edited in place and the same object is returned.
      return new Predicate(rewrite(p.getLeft()), p.getOperator(), rewrite(p.getRight()));
    }
    if (expr instanceof OperatorNode) {
      OperatorNode node = (OperatorNode) expr;
      // A node without a right operand keeps it null.
      return new OperatorNode(rewrite((SqlExpression) node.getLeft()),
          node.getRight() == null ? null : rewrite((SqlExpression) node.getRight()), node.getOperator());
    }
    if (expr instanceof ValueList) {
      ObjectList<SqlExpression> items = ((ValueList) expr).getItems();
      for (int i = 0; i < items.size(); i++) {
        items.set(i, rewrite(items.get(i)));
      }
    }
    return expr;
  }
}
