package GaldeTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PATINDEX formatter
 */
public class PatIndexFormatter
        extends FunctionBase
        implements FormatterInfo {

    @Override
    public String getInfo() {
        return "<rsb:info title='PATINDEX(pattern, expression)' desc='Returns the starting position of the first occurrence of the pattern in the expression. Returns 0 if the pattern is not found.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='pattern' desc='The character expression that contains the sequence to be found. The wild-card character % can be used only at the start or end of the expression.' req='true'/><input name='expression' desc='The expression, typically a column, to search for the pattern.' req='true'/><output desc='The starting position of the first occurrence of the pattern in the expression.' xs:type='int'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws OpException {
        if (args.length != 2) {
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this), "Two parameters are required.");
        }
        // A null or empty pattern returns null, not "0".
        if (args[0]==null || args[0].length()==0) {
            return null;
        }

        String pattern = args[0];
        boolean startsWithPercent = false;
        boolean endsWithPercent = false;
        if (pattern.startsWith("%")) {
            startsWithPercent = true;
        }

        if (pattern.endsWith("%")) {
            endsWithPercent = true;
        }

        // With % at both ends the pattern matches anywhere. A leading % alone anchors it to the
        // end, and a trailing % alone anchors it to the start.
        if (startsWithPercent && endsWithPercent) {
            pattern = pattern.substring(1, pattern.length()-1);
        } else if (startsWithPercent && !endsWithPercent) {
            pattern = pattern.substring(1) + "$";
        } else if (!startsWithPercent && endsWithPercent) {
            pattern = "^" + pattern.substring(0, pattern.length()-1);
        } else {
            // A pattern without any % is anchored to both ends.
            pattern = "^" + pattern + "$";
        }

        StringBuffer sb = new StringBuffer();
        for (int i=0; i<pattern.length(); i++) {
            char c = pattern.charAt(i);

            // Each '_' becomes ".", exactly one character. The anchors added above stay; every other
            // character goes into the regex quoted, as a literal.
            if (c=='_') {
                sb.append(".");
            } else if ((i==0 && !startsWithPercent) || (i==pattern.length()-1 && !endsWithPercent)) {
                sb.append(c);
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }

        pattern = sb.toString();

        // A null expression returns null.
        if (args[1]==null) {
            return null;
        }

        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(args[1]);

        if (matcher.find()) {
            // The position is 1-based. For example, %ll% in hello gives 3.
            return "" + (matcher.start()+1);
        }

        return "0";
    }
}
