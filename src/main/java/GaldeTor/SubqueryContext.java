package GaldeTor;

/**
 * What a subquery may see of the query around it. A subquery in FROM sees nothing of it.
 */
public interface SubqueryContext {
}
