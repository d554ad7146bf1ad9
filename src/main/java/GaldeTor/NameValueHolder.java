package GaldeTor;

/**
 * Object for holding name/value pairs
 */
class NameValueHolder {
    /**
     * name and value start as empty strings, not null. source stays null until assigned.
     */
    String name = "";
    String value = "";
    ValueSource source = null;

    public String getValue() {
        return value;
    }
}
