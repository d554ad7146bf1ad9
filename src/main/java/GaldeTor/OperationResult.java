package GaldeTor;

/**
 * The rows an operation gives.
 */
public interface OperationResult extends ExecutedQueryResult {
}
