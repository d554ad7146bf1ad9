/*
 * Implements a DATEADD-style scalar function. evaluate checks the argument count and parses the
 * integer and the date. It then maps the date-part name through a static lookup table to a
 * constant, shifts a DateTimeValue in place by that part, and returns either its default text or
 * text in the given pattern. getHelp only returns a fixed description of the arguments. Every
 * input error is raised through ErrorFactory, so callers see one kind of error for wrong counts,
 * bad numbers, bad dates and unknown parts.
 */
package GaldeTor;

import java.util.Hashtable;

/**
 * DATEADD scalar function. It takes a date part, a signed integer and a date, with an optional
 * output format, and returns the shifted date as a string.
 */
public class DateAddFormatter
    extends FunctionBase implements ScalarFunction
{
    /**
     * Internal codes for the date parts. Only their distinctness matters, since they serve as the
     * switch labels in evaluate and as the values in partNames.
     */
    private final static int YEAR = 0;
    private final static int QUARTER = 1;
    private final static int MONTH = 2;
    private final static int DAY_OF_YEAR = 3;
    private final static int DAY = 4;
    private final static int WEEK = 5;
    private final static int WEEKDAY = 6;
    private final static int HOUR = 7;
    private final static int MINUTE = 8;
    private final static int SECOND = 9;
    private final static int MILLISECOND = 10;
    private final static int MICROSECOND = 11;
    private final static int NANOSECOND = 12;

    /**
     * Maps each accepted date-part name and abbreviation to its constant. Keys are lower case;
     * evaluate lowercases the input before the lookup.
     */
    private static Hashtable partNames = new Hashtable();

    /**
     * Some short keys are easy to mix up: "y" maps to day of year, not year, "m" maps to month,
     * and both "mi" and "n" map to minute.
     */
    static
    {
        partNames.put("year", Integer.valueOf(YEAR));
        partNames.put("yy", Integer.valueOf(YEAR));
        partNames.put("yyyy", Integer.valueOf(YEAR));
        partNames.put("quarter", Integer.valueOf(QUARTER));
        partNames.put("qq", Integer.valueOf(QUARTER));
        partNames.put("q", Integer.valueOf(QUARTER));
        partNames.put("month", Integer.valueOf(MONTH));
        partNames.put("mm", Integer.valueOf(MONTH));
        partNames.put("m", Integer.valueOf(MONTH));
        partNames.put("dayofyear", Integer.valueOf(DAY_OF_YEAR));
        partNames.put("dy", Integer.valueOf(DAY_OF_YEAR));
        partNames.put("y", Integer.valueOf(DAY_OF_YEAR));
        partNames.put("day", Integer.valueOf(DAY));
        partNames.put("dd", Integer.valueOf(DAY));
        partNames.put("d", Integer.valueOf(DAY));
        partNames.put("week", Integer.valueOf(WEEK));
        partNames.put("wk", Integer.valueOf(WEEK));
        partNames.put("ww", Integer.valueOf(WEEK));
        partNames.put("weekday", Integer.valueOf(WEEKDAY));
        partNames.put("dw", Integer.valueOf(WEEKDAY));
        partNames.put("hour", Integer.valueOf(HOUR));
        partNames.put("hh", Integer.valueOf(HOUR));
        partNames.put("minute", Integer.valueOf(MINUTE));
        partNames.put("mi", Integer.valueOf(MINUTE));
        partNames.put("n", Integer.valueOf(MINUTE));
        partNames.put("second", Integer.valueOf(SECOND));
        partNames.put("ss", Integer.valueOf(SECOND));
        partNames.put("s", Integer.valueOf(SECOND));
        partNames.put("millisecond", Integer.valueOf(MILLISECOND));
        partNames.put("ms", Integer.valueOf(MILLISECOND));
        partNames.put("microsecond", Integer.valueOf(MICROSECOND));
        partNames.put("mcs", Integer.valueOf(MICROSECOND));
        partNames.put("nanosecond", Integer.valueOf(NANOSECOND));
        partNames.put("ns", Integer.valueOf(NANOSECOND));

    }

    @Override
    public java.lang.String getHelp()
    {
        return "<rsb:info title='DATEADD (datepart , integer_number , date [, dateformat])' desc='Returns the datetime value that results from adding the specified number (a signed integer) to the specified date part of the date.'>" +
            "<ns prefix=SqlDate         name=http://formatters.example/formatters/string />" +
            "<input name='datepart' desc='The part of the date to add the specified number to. The valid values and abbreviations " +
            "are year (yy, yyyy), quarter (qq, q), month (mm, m), dayofyear (dy, y), day (dd, d), week (wk, ww), weekday (dw), hour (hh), minute (mi, n), second (ss, s), and millisecond (ms).' req=true/>"+
            "<input name='number' desc='The number to be added.' req=true/>" +
            "<input name='date' desc='The expression of the datetime data type.' />" +
            "<input name='dateformat' desc='The optional output date format.' />" +
            "<output desc='The new date.' xs:type='date'/>" +
            "</rsb:info>";
    }

    @Override
    public String evaluate(String[] parameters)
        throws OpException
    {
        // Three or four arguments are accepted: datepart, number, date and an optional format.
        if (parameters.length < 3)
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this), "Three or four parameters are required.");

        if (parameters.length > 4)
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this), "Three or four parameters are required.");

        int number = 0;

        try
        {
            // Only a plain int is accepted, so "1.5" or an empty string fails here.
            number = Integer.parseInt(parameters[1]);
        }
        catch (Exception e)
        {
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this), "You must provide an integer. Provided [{0}].", parameters[1]);
        }

        DateTimeValue theDate = null;

        try
        {
            // Any parse failure, including a null argument, becomes one error that echoes the
            // given text.
            theDate = DateTimeValue.parse(parameters[2]);
        }
        catch (Exception e)
        {
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this), "The value is not a valid datetime. Provided [{0}].", parameters[2]);
        }

        String dateFormat = null;
        // A fourth argument is used as a java.time pattern; a null fourth argument acts as if none
        // were given.
        if (parameters.length > 3)
            dateFormat = parameters[3];

        // A null date part becomes "", which is not a key, so it falls through to the "Invalid
        // date part" error.
        String datePart = parameters[0] == null ? "" : parameters[0].toLowerCase();
        // -1 is not a part code, so an unknown name reaches the default branch.
        int dp = -1;
        if (partNames.containsKey(datePart))
            dp = ((Integer)partNames.get(datePart)).intValue();

        // The number and the date are both parsed before the part name is checked, so with several
        // bad arguments the number error is raised first, then the date error.
        switch (dp)
        {
        case YEAR:
            // Adding a year to the 29th of February clamps to the 28th when the target year has no
            // leap day.
            theDate.addYears(number);
            break;
        case QUARTER:
            {
                // One quarter is three months, so number 2 adds 6 months.
                theDate.addMonths(number * 3);
            }
            break;
        case MONTH:
            // Month shifts also clamp: the 31st plus one month in a 30-day month ends on the 30th.
            theDate.addMonths(number);
            break;
        // Day of year and weekday add plain days, the same as DAY.
        case DAY_OF_YEAR:
            theDate.addDays(number);
            break;
        case DAY:
            theDate.addDays(number);
            break;
        case WEEK:
            {
                // Weeks are converted to days, so number 3 adds 21 days.
                theDate.addDays(number * 7);
            }
            break;
        case WEEKDAY:
            theDate.addDays(number);
            break;
        case HOUR:
            theDate.addHours(number);
            break;
        case MINUTE:
            theDate.addMinutes(number);
            break;
        case SECOND:
            theDate.addSeconds(number);
            break;
        case MILLISECOND:
            // DateTimeValue scales milliseconds to nanoseconds in long arithmetic, so any int
            // count fits.
            theDate.addMilliseconds(number);
            break;
        // These names are accepted by the lookup but always rejected here.
        case MICROSECOND:
            throw ErrorFactory.create("dateadd", "Microsecond is not yet supported.");
        case NANOSECOND:
            throw ErrorFactory.create("dateadd", "Nanosecond is not yet supported.");
        default:
            throw ErrorFactory.create("dateadd", "Invalid date part string [{0}].", datePart);
        }

        // With no format argument the value's default string form is returned.
        if (dateFormat == null)
            return theDate.toString();

        // An invalid pattern makes DateTimeFormatter.ofPattern throw IllegalArgumentException; it
        // is not wrapped here and reaches the caller as it is.
        return theDate.format(dateFormat);
    }
}
