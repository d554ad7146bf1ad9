/*
 * hasText counts null, empty and all-whitespace text alike as having no text.
 */
package GaldeTor;

/**
 * Static checks on text.
 */
public class StringChecks {

    /**
     * True when the text holds at least one character that is not white space.
     */
    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }
}
