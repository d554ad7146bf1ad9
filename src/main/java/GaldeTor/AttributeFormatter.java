/*
 * Implementations turn one value and the template's arguments into output text, or fail with
 * OpException.
 */
package GaldeTor;

/**
 * A formatter of one attribute value, used as [item:attr | name(args)] in a template.
 */
public interface AttributeFormatter extends FormatterInfo {

  String format(String value, String[] args) throws OpException;
}
