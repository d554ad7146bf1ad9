package GaldeTor;

/**
 * A SQL string function on text arguments, named after its class (PatIndexFormatter is
 * "patindex"): FunctionBase under the name its subclasses use.
 */
public abstract class FunctionFormatter extends FunctionBase {
}
