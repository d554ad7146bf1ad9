package GaldeTor;

import java.io.IOException;

/**
 * 
 * <p>
 * A stream class corresponding to a byte array.
 * </p>
 * 
 * 
 */
public class ByteArrayStream extends StringFactory {

	/**
	 * A 0 byte array.
	 */
	private static byte[] EMPTY_BYTES = new byte[0];

	/**
	 * The array of bytes.
	 */
	private byte[] data;

	/**
	 * The current position in the byte array.
	 */
	private int position;

	/**
	 * The number of bytes in this stream.
	 */
	private int limit;

	/**
	 * The position at which a mark was made; Integer.MIN_VALUE when there is none (-1 is a position).
	 */
	private int markPosition = Integer.MIN_VALUE;

	/**
	 * Creates a new instance of this class and wraps the specified byte array.
	 * 
	 * @param value
	 *            The array of bytes to populate the stream.
	 */
	public ByteArrayStream(byte[] value) {
		// position is the index of the last byte read, so -1 means nothing has been read and the
		// next read takes index position + 1.
		this.position = -1;

		if (null != value) {
			this.data = value;
			this.limit = value.length;
		} else {
			// A null array becomes an empty stream: available() is 0 and hasRemaining() is false.
			this.data = EMPTY_BYTES;
			this.limit = 0;
		}
	}

	/**
	 * Sets the mark for the byte array.
	 * 
	 * @throws IOException
	 *             If there is a problem marking the stream.
	 */
	@Override
	public void mark() throws IOException {
		this.markPosition = this.position;
	}

	/**
	 * Reset to the mark and clear the mark.
	 * 
	 * @throws IOException
	 */
	@Override
	public void reset() throws IOException {
		// Without a mark, position is left as it is. The mark is cleared either way, so a second
		// reset does nothing.
		if (this.markPosition != Integer.MIN_VALUE)
			this.position = this.markPosition;
		this.markPosition = Integer.MIN_VALUE;
	}

	/**
	 * Sets the current location of the buffer.
	 * 
	 * @param pos
	 *            The new position.
	 * @throws IOException
	 */
	@Override
	public void seek(int pos) throws IOException {
		// Stored one less so that pos is the next byte read; seek(0) puts position back at -1.
		this.position = pos - 1;
	}

	/**
	 * Returns the total number of bytes in a stream that have not been read,
	 * relative to the current position.
	 * 
	 * @return The number of unread bytes.
	 */
	@Override
	public int available() throws IOException {
		// e.g. limit 10 and position 3 leave bytes 4..9, so 6 are unread.
		return this.limit - (this.position + 1);
	}

	/**
	 * Returns whether there are remaining bytes.
	 * 
	 * @return True if there are more bytes after the current position.
	 */
	@Override
	public boolean hasRemaining() throws IOException {
		return ((this.position + 1) < this.limit);
	}

	/**
	 * Skips the cursor for the specified number of bytes in the stream.
	 * 
	 * @param bytes
	 *            The number of bytes to skip in the stream.
	 * @throws IOException
	 *             If there is a problem skipping in the stream.
	 */
	@Override
	public void skip(int bytes) throws IOException {
		this.position += bytes;
	}

	/**
	 * Reads the next byte in the stream. The byte is implicitly cast to an
	 * integer value.
	 * 
	 * @return The next byte in the byte array.
	 */
	@Override
	public int read() throws IOException {
		// The mask returns 0..255, so byte 0xFF reads as 255, not -1. There is no end check, and
		// reading past limit throws ArrayIndexOutOfBoundsException.
		return 0xff & this.data[++this.position];
	}

	/**
	 * Reads the next bytes in the stream.
	 * 
	 * @param buffer
	 *            The byte array to fill with data.
	 * @param offset
	 *            The location in buffer to receive the first byte.
	 * @param length
	 *            The number of bytes to read.
	 * @return The number of bytes actually read.
	 */
	@Override
	public int readBytes(byte[] buffer, int offset, int length)
			throws IOException {
		// Copies exactly length bytes or throws; it never returns a short count.
		System.arraycopy(this.data, this.position + 1, buffer, offset, length);
		this.position += length;
		return length;
	}
}
