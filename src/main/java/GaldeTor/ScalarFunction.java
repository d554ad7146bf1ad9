package GaldeTor;

/**
 * Marks a function that returns one value for one set of arguments.
 */
public interface ScalarFunction {
}
