package GaldeTor;

/**
 * A DER output buffer: the writer name of BerBuffer.
 */
class DerWriter extends BerBuffer {
}
