/*
 * Contract for writing a long into a byte range and reading it back.
 */
package GaldeTor;

abstract class LongByteCodec {
	public abstract void encodeLong(final long value, final byte[] bytes, final int offset,
	        final int length);

	public abstract long decodeLong(final byte[] bytes, final int offset, final int length);
}
