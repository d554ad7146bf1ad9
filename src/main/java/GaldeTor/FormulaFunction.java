package GaldeTor;

/**
 * A SQL function computed from its arguments alone: FunctionBase under the name its subclasses use.
 */
public abstract class FormulaFunction extends FunctionBase {
  protected FormulaFunction(String name, int resultType, int minArgs, int maxArgs) {
    super(name, resultType, minArgs, maxArgs);
  }
}
