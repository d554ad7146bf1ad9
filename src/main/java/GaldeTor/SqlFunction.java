package GaldeTor;

/**
 * A SQL function with a fixed name, result type and count of arguments: FunctionBase under the
 * name its subclasses use.
 */
public abstract class SqlFunction extends FunctionBase {
  protected SqlFunction(String name, int resultType, int minArgs, int maxArgs) {
    super(name, resultType, minArgs, maxArgs);
  }
}
