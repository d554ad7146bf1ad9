/*
 * Implements the SQL function JSON_MAX with a DOUBLE result: each argument is turned into text,
 * JsonValueCollector gathers values from them, and the largest numeric value is returned. A value
 * that fails numeric conversion raises a Function error naming it.
 */
package GaldeTor;

import java.util.Vector;

public class JsonMaxFunction extends FunctionBase {
	
	public JsonMaxFunction() {
		super("JSON_MAX", java.sql.Types.DOUBLE, 1, 2);
	}

	@Override
	public Object evaluate(Object[] args) throws Exception {
		checkArguments(args);
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			values[i] = ValueConverter.toText(arg, null);
		}
		Vector<String> valueList = JsonValueCollector.collect(values);
		// The maximum starts unset, so negative values count and no values give NULL. Empty
		// strings are skipped.
		Double max = null;
		for (String str : valueList) {
			if (!ExceptionFormatter.isEmpty(str)) {
				try {
					double d = ValueConverter.toDouble(str, 0.0D);
					if (max == null || d > max) {
						max = d;
					}
				} catch (Exception err) {
					throw MessageFormatter.create("Function", MessageFormatter.format("The value {0} is not a numeric.", new Object[] { str }), new Object[0]);
				}
			}
		}
		return max;
	}
}
