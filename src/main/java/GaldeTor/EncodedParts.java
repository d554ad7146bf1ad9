/*
 * A mutable pair: an encoded byte array and an offset.
 */
package GaldeTor;

/**
 * An encoding and the offset where detached content goes into it.
 */
class EncodedParts {
  byte[] bytes;
  int contentOffset;
}
