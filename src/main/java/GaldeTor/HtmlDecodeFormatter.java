package GaldeTor;

/**
 * Converts the attribute value to an HTML-decoded string.
 */
public class HtmlDecodeFormatter
        extends SingleValueFormatter
        implements FormatterInfo {

    @Override
    public String getInfo() {
        // This metadata string describes the formatter's usage, namespace and output.
        return "<rsb:info title = '[rss:attr | htmldecode()]' desc='Converts the attribute value to an HTML-decoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><output desc='The result of HTML decoding.'/></rsb:info>";
    }

    @Override
    public String formatValue(String val, String[] params) throws OpException {
        // Null or empty input returns an empty string without decoding.
        if (ExceptionFormatter.isNullOrEmpty(val)) {
            return "";
        }

        return ExceptionFormatter.htmlDecode(val);
    }
}
