/*
 * Contract for a named SQL function that is evaluated from an argument array.
 */
package GaldeTor;

/**
 * A function a program adds to the SQL engine: its name and how it computes a value from its
 * arguments.
 */
public interface UserFunction {
  String getName();

  Object evaluate(Object[] args) throws Exception;
}
