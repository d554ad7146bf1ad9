/*
 * A plain holder whose only state is a public, mutable name field.
 */
package GaldeTor;

/**
 * A local variable of generated code.
 */
public class VariableReference {
  public String name;
}
