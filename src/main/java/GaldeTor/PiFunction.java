/*
 * Returns the constant π as a Double and accepts no arguments.
 */
package GaldeTor;

public class PiFunction extends FunctionBase{

	public PiFunction()
	{
		super("PI", java.sql.Types.DOUBLE, 0, 0);
	}

	@Override
	public Object evaluate(Object[] args)throws Exception
	{
		checkArguments(args);
		// Arguments are checked first.
		return new Double(Math.PI);
	}
}
