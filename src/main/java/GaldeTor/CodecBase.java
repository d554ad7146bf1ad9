package GaldeTor;

/**
 * Base of DocumentCodec; it declares no members of its own.
 */
public class CodecBase {
}
