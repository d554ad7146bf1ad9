/*
 * Implements SQL POWER. evaluate requires exactly two arguments, returns null if either is null,
 * parses both as doubles and returns Math.pow of them as text; getHelp returns its description
 * markup.
 */
package GaldeTor;

public class PowerFunction extends FunctionBase implements ScalarFunction
{
	@Override
	public String getHelp()
	{
		return "<rsb:info title='POWER ( float_expression , y )' desc='Returns the value of the specified expression raised to the specified power.'>" +
		       "<ns prefix=SqlMath        name=http://formatters.example/formatters/string />" +
			   "<input name='float_expression' desc='The float expression.' required='true' />" +
			   "<input name='y' desc='The power to raise float_expression to.' required='true' />" +
			   "<output desc='The value of the specified expression raised to the specified power.' xs:type='double'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String[] params)
		 throws OpException
	{
		if (params.length != 2)
			throw ErrorFactory.create("POWER", "Two parameters are required.");
		if (params[0] == null || params[1] == null)
			return null; // a NULL argument gives NULL

		double a = 0;
      double b = 0;
      // One-element out array reused by both parses; each value is copied out before the next
      // parse overwrites it.
      double[] d = new double[1];

      if (!NumberParser.tryParse(params[0],d))
      	  NumberParser.reportInvalidNumber("POWER", params[0]);
      a = d[0];

      if (!NumberParser.tryParse(params[1],d))
      	  NumberParser.reportInvalidNumber("POWER", params[1]);
      b = d[0];

		// Double's string form is used, so 2 and 10 give "1024.0".
		return "" + Math.pow(a, b);
	}
}
