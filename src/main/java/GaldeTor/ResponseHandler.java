package GaldeTor;

/**
 * The owner a provider reports to while it serves rows. The engine's subqueries have none.
 */
public interface ResponseHandler {
}
