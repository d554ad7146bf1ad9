package GaldeTor;

/**
 * A formatter that accepts only single valued attributes. A convenience absract for formatters that  accept only single
 * valued attributes.
 */
public abstract class SingleValueFormatter {

    public abstract String formatValue(String val, String[] args) throws OpException;

    public String format(String[] vals, String[] args) throws OpException {
        // Exactly one value is required. Every failure, including the two checks below and any
        // error from formatValue, is rethrown as an OpException carrying this formatter's name and
        // only the original message. A null vals array also ends up there.
        try {
            if (vals.length > 1) {
                throw new OpException(ExceptionFormatter.nameOf(this), "This formatter accepts only single valued attributes.");
            }
            if (vals.length < 1) {
                throw new OpException(ExceptionFormatter.nameOf(this), "Attribute value is required.");
            }
            return formatValue(vals[0], args);
        } catch (Exception ex) {
            throw new OpException(ExceptionFormatter.nameOf(this), ExceptionFormatter.messageOf(ex));
        }
    }
}
