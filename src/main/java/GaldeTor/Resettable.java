/*
 * Makes clone public, so callers can copy a node without knowing its class.
 */
package GaldeTor;

/**
 * A query node that can be copied, so that a run can bind values without changing the parsed statement.
 */
public interface Resettable {
    Object clone();
}
