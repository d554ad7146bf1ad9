package GaldeTor;

public class PiFunction extends FunctionBase{

	public PiFunction()
	{
		super("PI", 8, 0, 0);
	}

	@Override
	public Object evaluate(Object[] args)throws Exception
	{
		checkArguments(args);
		// Arguments are checked first; the literal equals Math.PI.
		return new Double(3.141592653589793d);
	}
}
