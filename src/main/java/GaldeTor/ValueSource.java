package GaldeTor;

/**
 * Where the value of a NameValueHolder came from. No caller reads more of it than its type.
 */
class ValueSource {
}
