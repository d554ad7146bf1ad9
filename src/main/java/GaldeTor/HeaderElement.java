package GaldeTor;

/**
 * The version INTEGER of a PKCS#1 key.
 */
class HeaderElement extends ValueElement {
}
