/*
 * Declares the cursor operations a byte reader must provide: mark and reset, seek, skip, read, and
 * availability checks. The static helpers decode fixed-width values at an offset without moving
 * any reader. Integers and doubles are read little-endian, UUID halves big-endian, and strings in
 * the given charset.
 */
package GaldeTor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Base of the byte readers: the positioned read operations, and static decoders of the
 * little-endian numbers and strings of the BSON wire format.
 */
public abstract class StringFactory {

	public abstract void mark() throws IOException;

	public abstract void reset() throws IOException;

	public abstract void seek(int pos) throws IOException;

	public abstract int available() throws IOException;

	public abstract boolean hasRemaining() throws IOException;

	public abstract void skip(int bytes) throws IOException;

	public abstract int read() throws IOException;

	public abstract int readBytes(byte[] buffer, int offset, int length) throws IOException;

	/** The little-endian 4-byte integer at offset. */
	public static int intAt(byte[] data, int offset) {
		// Reads bytes offset to offset+3, lowest first, so bytes 01 00 00 00 give 1. If fewer than
		// 4 bytes remain, wrap throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	/** The little-endian 8-byte integer at offset. */
	public static long longAt(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
	}

	/** The little-endian 8-byte double of the first 8 bytes. */
	public static double toDouble(byte[] data) {
		return ByteBuffer.wrap(data, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	public static String decodeString(byte[] data, int offset, int length, Charset charset) {
		return new String(data, offset, length, charset);
	}

	/** The big-endian 8-byte half of a 16-byte value, as UUID reads it. */
	public static long uuidPart(byte[] data, int offset) {
		// No order call is made, so ByteBuffer's default big-endian order applies.
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}

	public static UUID uuid(long high, long low) {
		return new UUID(high, low);
	}
}
