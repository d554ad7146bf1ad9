/*
 * Implements the DATEADD function: it shifts a date-time value by a count of some unit, where the
 * unit is named by a string. A static alias table built once at class load turns the lower-cased
 * unit name into one of the unit codes below. evaluate then picks the matching add call on the
 * value. The count is read as a long with 0 given to the converter as its default. A date that is
 * null or does not convert gives a null result.
 */
package GaldeTor;

import java.util.Hashtable;

/**
 * DATEADD()
 * <p/>
 * The DATEADD() function adds or subtracts a specified time interval from a
 * date.
 * <p/>
 * Syntax DATEADD(datepart,number,date)
 */
public class DateAddFunction extends FunctionBase {

	private static final int YEAR = 0;
	private static final int QUARTER = 1;
	private static final int MONTH = 2;
	private static final int DAY_OF_YEAR = 3;
	private static final int DAY = 4;
	private static final int WEEK = 5;
	private static final int WEEKDAY = 6;
	private static final int HOUR = 7;
	private static final int MINUTE = 8;
	private static final int SECOND = 9;
	private static final int MILLISECOND = 10;
	private static final int MICROSECOND = 11;
	private static final int NANOSECOND = 12;

	/**
	 * Raw table from a lower-case alias to an autoboxed unit code. Several aliases share a code,
	 * so "yy" and "yyyy" both resolve to YEAR.
	 */
	private static Hashtable datePartMap = new Hashtable();
	static {
		DateAddFunction.datePartMap.put("year", YEAR);
		DateAddFunction.datePartMap.put("yy", YEAR);
		DateAddFunction.datePartMap.put("yyyy", YEAR);
		DateAddFunction.datePartMap.put("quarter", QUARTER);
		DateAddFunction.datePartMap.put("qq", QUARTER);
		DateAddFunction.datePartMap.put("q", QUARTER);
		DateAddFunction.datePartMap.put("month", MONTH);
		DateAddFunction.datePartMap.put("mm", MONTH);
		DateAddFunction.datePartMap.put("m", MONTH);
		DateAddFunction.datePartMap.put("dayofyear", DAY_OF_YEAR);
		DateAddFunction.datePartMap.put("dy", DAY_OF_YEAR);
		DateAddFunction.datePartMap.put("y", DAY_OF_YEAR);
		DateAddFunction.datePartMap.put("day", DAY);
		DateAddFunction.datePartMap.put("dd", DAY);
		DateAddFunction.datePartMap.put("d", DAY);
		DateAddFunction.datePartMap.put("week", WEEK);
		DateAddFunction.datePartMap.put("wk", WEEK);
		DateAddFunction.datePartMap.put("ww", WEEK);
		DateAddFunction.datePartMap.put("weekday", WEEKDAY);
		DateAddFunction.datePartMap.put("dw", WEEKDAY);
		DateAddFunction.datePartMap.put("hour", HOUR);
		DateAddFunction.datePartMap.put("hh", HOUR);
		DateAddFunction.datePartMap.put("minute", MINUTE);
		DateAddFunction.datePartMap.put("mi", MINUTE);
		DateAddFunction.datePartMap.put("n", MINUTE);
		DateAddFunction.datePartMap.put("second", SECOND);
		DateAddFunction.datePartMap.put("ss", SECOND);
		DateAddFunction.datePartMap.put("s", SECOND);
		DateAddFunction.datePartMap.put("millisecond", MILLISECOND);
		DateAddFunction.datePartMap.put("ms", MILLISECOND);
		DateAddFunction.datePartMap.put("microsecond", MICROSECOND);
		DateAddFunction.datePartMap.put("mcs", MICROSECOND);
		DateAddFunction.datePartMap.put("nanosecond", NANOSECOND);
		DateAddFunction.datePartMap.put("ns", NANOSECOND);
	}

	public DateAddFunction() {
		// Registered under the name DATEADD, with java.sql.Types.TIMESTAMP as its result type.
		super("DATEADD", java.sql.Types.TIMESTAMP, 3, 3);
	}

	@Override
	public Object evaluate(final Object[] parameters) throws Exception {
		super.checkArguments(parameters);

		final long number = ValueConverter.asLong(parameters[1], 0L);

		final DateTimeValue value = ValueConverter.asDateTime(parameters[2], (DateTimeValue) null);
		// This returns before the unit name is looked at, so a null date with an unknown unit
		// gives null rather than an error.
		if (value == null) {
			return null;
		}

		// A null unit becomes the empty string, which has no entry in the table, so it ends in the
		// default error branch.
		String datePartStr = parameters[0] == null ? "" : ValueConverter.toText(parameters[0], "");
		// The alias keys are all lower case, so "YEAR" and "Year" both match here.
		datePartStr = datePartStr.toLowerCase();

		// -1 marks a name that is not in the table and selects the default branch.
		int datePart = -1;
		if (DateAddFunction.datePartMap.containsKey(datePartStr)) {
			datePart = (Integer) DateAddFunction.datePartMap.get(datePartStr);
		}

		switch (datePart) {
		case YEAR:
			// The count is cast to int, so a long beyond the int range keeps only its low 32 bits.
			value.addYears((int) number);
			break;
		case QUARTER:
			// The cast happens before the multiply, so 2 quarters becomes addMonths(6).
			value.addMonths((int) number * 3);
			break;
		case MONTH:
			value.addMonths((int) number);
			break;
		// Day-of-year and weekday both add plain days here, the same as the day unit.
		case DAY_OF_YEAR:
			value.addDays((int) number);
			break;
		case DAY:
			value.addDays((int) number);
			break;
		case WEEK:
			// Weeks become days, so 2 weeks becomes addDays(14).
			value.addDays((int) number * 7);
			break;
		case WEEKDAY:
			value.addDays((int) number);
			break;
		case HOUR:
			value.addHours((int) number);
			break;
		case MINUTE:
			value.addMinutes((int) number);
			break;
		case SECOND:
			// Seconds and milliseconds pass the long count through without the int cast.
			value.addSeconds(number);
			break;
		case MILLISECOND:
			value.addMilliseconds(number);
			break;
		case MICROSECOND:
			// These two units are recognised aliases, but they always throw.
			throw MessageFormatter.createException("Function", MessageFormatter.format("Microsecond is not yet supported."), new Object[0]);
		case NANOSECOND:
			throw MessageFormatter.createException("Function", MessageFormatter.format("Nanosecond is not yet supported."), new Object[0]);
		default:
			// The message holds the lower-cased unit name that failed to match.
			throw MessageFormatter.createException("Function", MessageFormatter.format("Invalid date part string [{0}],", datePartStr), new Object[0]);
		}

		return value;
	}
}
