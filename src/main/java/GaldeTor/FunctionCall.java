/*
 * A column expression for a scalar function call. The call text serves as the expression name and
 * label, while functionName is the registry key and arguments are the operand expressions.
 */
package GaldeTor;

/**
 * A call of a scalar function, built in or registered by the program, over operands (columns,
 * values, ? marks, other calls). Its name is the call as written, which is also its label
 * without an alias; the engine evaluates it on each row through FunctionRegistry.
 */
public class FunctionCall extends ColumnExpression {
    private final String functionName;

    private final ObjectList<SqlExpression> arguments;

    public FunctionCall(String functionName, ObjectList<SqlExpression> arguments, String text, String alias) {
        // No table; the call text is passed as the name, so an unaliased call is labelled with
        // exactly what was written.
        super(null, text, alias);
        this.functionName = functionName;
        this.arguments = arguments;
    }

    /**
     * The name the function is registered under.
     */
    public String getFunctionName() {
        return this.functionName;
    }

    public ObjectList<SqlExpression> getArguments() {
        return this.arguments;
    }
}
