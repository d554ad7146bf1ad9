package GaldeTor;

/**
 * The QUOTENAME formatter
 */
public class QuoteNameFormatter
        extends FunctionBase
        implements FormatterInfo {

    @Override
    public String getInfo() {
        return "<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.'><ns prefix=SqlString         name=http://www.vendor.example/formatters/string /><input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' /><input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' /><output desc='The quoted string.'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws OpException {
        // One or two arguments are accepted. Zero or more than two throw.
        if (args.length<1) {
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this),
                    "At least one parameter is required.");
        }

        if (args.length>2) {
            throw ErrorFactory.create(ExceptionFormatter.nameOf(this),
                    "You must set two parameters.");
        }

        // Null, empty, or more than 128 characters gives null rather than a quoted string.
        if (args[0]==null || args[0].length()==0 || args[0].length()>128) {
            return null;
        }

        String value = args[0];
        char quoteChar = ']';
        // Only the first character of the second argument is used. A missing, null or empty one
        // means brackets.
        if (args.length>1 && args[1]!=null && args[1].length()>0) {
            quoteChar = args[1].charAt(0);
        }

        // '[' and ']' both select bracket quoting. Only the closing ']' is doubled, and the value
        // opens with '['.
        if (quoteChar=='[') {
            quoteChar = ']';
        }

        StringBuffer newValue = new StringBuffer();

        if (quoteChar==']') {
            newValue.append('[');
        } else {
            newValue.append(quoteChar);
        }

        // double every embedded delimiter
        for (int i=0; i<value.length(); i++) {
            char c = value.charAt(i);

            if (c==quoteChar) {
                newValue.append(c).append(c);
            } else {
                newValue.append(c);
            }
        }
        newValue.append(quoteChar);
        return newValue.toString();
    }
}
