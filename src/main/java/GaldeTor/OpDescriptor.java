/*
 * The contract for an operation that reports its own inputs and outputs as text and runs through
 * an OpContext.
 */
package GaldeTor;

/**
 * An operation: it describes its inputs and outputs, and runs with an OpContext.
 */
public interface OpDescriptor {
  /** The inputs and outputs, as XML. */
  String describe();

  void execute(OpContext context) throws OpException;
}
