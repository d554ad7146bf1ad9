/*
 * Base for hash algorithms: subclasses supply reset, hashCore and hashFinal, and the public
 * methods drive them. They feed blocks, finish the message, reset for the next one and keep the
 * last hash in hashValue.
 */
package GaldeTor;

import java.util.Arrays;

/**
 * Base of the hash algorithms: data goes in by blocks (transformBlock, then transformFinalBlock)
 * or at once (computeHash); the hash of the last message is kept.
 */
public abstract class HashAlgorithm
{
	protected byte[] hashValue;

	/** Starts a new message. */
	public abstract void reset();

	protected abstract void hashCore(byte[] data, int offset, int length);

	/** Ends the message and returns its hash. */
	protected abstract byte[] hashFinal();

	/**
	 * Hashes length bytes of input; copies them to output when output is another place.
	 */
	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset)
	{
		hashCore(input, offset, length);
		// No copy when output is null or is exactly the input slice.
		if (output != null && (output != input || outputOffset != offset))
			System.arraycopy(input, offset, output, outputOffset, length);
		return length;
	}

	/**
	 * Hashes the last bytes and ends the message; getHash() then gives its hash.
	 */
	public byte[] transformFinalBlock(byte[] input, int offset, int length)
	{
		hashCore(input, offset, length);
		hashValue = hashFinal();
		// Resets at once so the next transformBlock starts a new message.
		reset();
		// Returns a copy of the input bytes, not the hash; getHash gives the hash.
		return Arrays.copyOfRange(input, offset, offset + length);
	}

	public byte[] computeHash(byte[] data)
	{
		transformFinalBlock(data, 0, data.length);
		return getHash();
	}

	public byte[] getHash()
	{
		// A clone, so callers cannot alter the stored hash; null until a message has ended.
		return hashValue == null ? null : hashValue.clone();
	}
}
