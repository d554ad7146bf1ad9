package GaldeTor;

/**
 * A token of a TDS reply.
 */
public interface Token {
}
