/*
 * Holds one run's bound values and answers the engine's two questions: whether a name can be a
 * column, and what a ? mark is bound to.
 */
package GaldeTor;

import java.util.List;

/**
 * What one run of a query knows besides its text: the values bound to its ? marks, and which
 * names are columns.
 */
public class QuerySession {
  private final List<QueryParameter> parameters;

  public QuerySession(List<QueryParameter> parameters) {
    this.parameters = parameters;
  }

  /**
   * Tells columns from other names (matches).
   */
  public QuerySession getResolver() {
    // The session is its own resolver, so matches is called on this same object.
    return this;
  }

  /**
   * True when the name, qualified by the alias or not, can be a column. In a schemaless collection
   * any field path can; a function call, written with parentheses, cannot.
   */
  public boolean matches(String alias, String name) {
    // A leading alias and dot are stripped first: with alias t, the name t.a.b becomes a.b and
    // matches, while COUNT(x) does not.
    if (alias != null && name.startsWith(alias + ".")) {
      name = name.substring(alias.length() + 1);
    }
    return name.indexOf('(') < 0;
  }

  /**
   * The value bound to the ? mark at the 0-based index.
   */
  public Object getParameter(int index) throws OpException {
    // A null list means nothing is bound; the message counts marks from 1, so index 0 is reported
    // as parameter 1.
    if (parameters == null || index >= parameters.size()) {
      throw new OpException("QuerySession", "No value is bound to parameter " + (index + 1) + ".");
    }
    return parameters.get(index).getValue();
  }
}
