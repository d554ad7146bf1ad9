/*
 * Adds one accessor, getQuery, to the QueryResult contract.
 */
package GaldeTor;

/**
 * A QueryResult that also knows the query it answers, so result set metadata can name the source
 * tables.
 */
public interface ExecutedQueryResult extends QueryResult {
  AbstractQueryBase getQuery();
}
