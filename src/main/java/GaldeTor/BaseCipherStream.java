/*
 * Runs a subclass's single-block transform in CBC, ECB, OFB or full-block CFB, with one of five
 * paddings. update transforms every whole block collected so far and keeps the rest in pending.
 * doFinal takes the remainder, pads or unpads it, and resets the chaining register to the IV.
 * Because the register carries over between calls, one message's updates and doFinal must come in
 * order before the next message starts. Nothing runs until keyReady and ivReady are both set.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A block cipher over a message: update takes data in any pieces, doFinal ends the message. The
 * subclass's runCipher transforms block in place. Modes and paddings are numbered as .NET
 * numbers them: CBC 1, ECB 2, OFB 3, CFB 4; padding None 1,
 * PKCS7 2, Zeros 3, ANSIX923 4, ISO10126 5. After doFinal the stream starts over from the IV.
 */
abstract class BaseCipherStream
{
	protected boolean keyReady, ivReady;
	protected byte[] block;
	protected int mode, padding;
	protected final int blockSize;
	private final boolean decrypting;
	private final byte[] iv;
	/**
	 * Chaining state: the previous ciphertext block for CBC and CFB, the previous cipher output
	 * for OFB; ECB never reads it.
	 */
	private byte[] register;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * An encrypting stream; blockSize is in bits. OFB and CFB feed back whole blocks, so
	 * feedbackSize must be blockSize.
	 */
	BaseCipherStream(byte[] iv, int blockSize, int feedbackSize, int mode, int padding)
	{
		this(iv, blockSize, feedbackSize, mode, padding, false);
	}

	BaseCipherStream(byte[] iv, int blockSize, int feedbackSize, int mode, int padding, boolean decrypting)
	{
		if (mode < 1 || mode > 4)
			throw new IllegalArgumentException("Cipher mode " + mode + " is not supported.");
		if (padding < 1 || padding > 5 || feedbackSize != blockSize)
			throw new IllegalArgumentException("Padding " + padding + " or feedback size is not supported.");
		this.blockSize = blockSize / 8;
		this.mode = mode;
		this.padding = padding;
		this.decrypting = decrypting;
		this.block = new byte[this.blockSize];
		// ECB uses no IV, so iv may be null in that mode. Other modes copy it to block length,
		// padding a short IV with zeros or cutting a long one.
		this.iv = mode == 2 ? new byte[this.blockSize] : Arrays.copyOf(iv, this.blockSize);
		this.register = this.iv.clone();
	}

	protected boolean isReady()
	{
		return keyReady && ivReady;
	}

	/** Transforms block in place. */
	protected abstract void runCipher() throws Exception;

	/** Transforms the whole blocks so far; a decrypting stream with padding keeps the last one. */
	public byte[] update(byte[] input, int offset, int length)
		throws Exception
	{
		pending.write(input, offset, length);
		byte[] data = pending.toByteArray();
		// Example with 16-byte blocks: 40 pending bytes give n = 32 and keep 8 for later.
		int n = data.length - data.length % blockSize;
		// A decrypting stream that expects padding holds back a complete last block, since only
		// doFinal may strip padding from it: 32 bytes give n = 16.
		if (decrypting && padding != 1 && n == data.length)
			n = Math.max(0, n - blockSize);
		pending = new ByteArrayOutputStream();
		pending.write(data, n, data.length - n);
		return run(data, n);
	}

	/** Transforms the rest of the message: adds the padding, or checks and removes it. */
	public byte[] doFinal(byte[] input, int offset, int length)
		throws Exception
	{
		pending.write(input, offset, length);
		byte[] data = pending.toByteArray();
		pending = new ByteArrayOutputStream();
		try
		{
			// fill is always 1 to blockSize: 20 bytes give fill 12, and 32 bytes give a whole
			// extra block of 16.
			int size = data.length, fill = blockSize - size % blockSize;
			// Zeros padding adds nothing to data that is already a whole number of blocks, unlike
			// the other paddings.
			if (!decrypting && padding != 1 && !(padding == 3 && fill == blockSize))
			{
				data = Arrays.copyOf(data, size + fill);
				if (padding == 2)
					Arrays.fill(data, size, data.length, (byte)fill);
				if (padding == 5)
				{
					byte[] random = new byte[fill];
					new SecureRandom().nextBytes(random);
					System.arraycopy(random, 0, data, size, fill);
				}
				// ANSIX923 keeps the zeros and ISO10126 the random bytes, each ending in the fill
				// count, such as 12.
				if (padding == 4 || padding == 5)
					data[data.length - 1] = (byte)fill;
			}
			if (data.length % blockSize != 0)
				throw new IllegalArgumentException("The data is not a whole number of blocks.");
			byte[] out = run(data, data.length);
			if (decrypting && (padding == 2 || padding == 4 || padding == 5))
			{
				// The last byte gives the pad length, which must be 1 to blockSize and fit in the
				// output. PKCS7 needs every pad byte equal to it and ANSIX923 needs zeros, while
				// ISO10126 checks only the length; with Zeros padding the zero bytes stay in the
				// output.
				int n = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
				boolean bad = n < 1 || n > blockSize || n > out.length;
				for (int i = out.length - n; !bad && i < out.length - 1 && padding != 5; i++)
					bad = out[i] != (padding == 2 ? (byte)n : 0);
				if (bad)
					throw new javax.crypto.BadPaddingException("Padding is invalid and cannot be removed.");
				out = Arrays.copyOf(out, out.length - n);
			}
			return out;
		}
		finally
		{
			// Runs even when a length or padding check throws, so the next message always starts
			// from the IV.
			register = iv.clone();
		}
	}

	private byte[] run(byte[] data, int length)
		throws Exception
	{
		if (!isReady())
			throw new IllegalStateException("The cipher has no key or IV.");
		byte[] out = new byte[length];
		for (int i = 0; i < length; i += blockSize)
		{
			byte[] x = Arrays.copyOfRange(data, i, i + blockSize);
			boolean feedback = mode == 3 || mode == 4;
			// Feedback modes encrypt the register and XOR the result with the input; ECB and CBC
			// transform the input block itself.
			System.arraycopy(feedback ? register : x, 0, block, 0, blockSize);
			if (mode == 1 && !decrypting)
				xor(block, register);
			runCipher();
			byte[] y = block.clone();
			if (feedback)
				xor(y, x);
			else if (mode == 1 && decrypting)
				xor(y, register);
			System.arraycopy(y, 0, out, i, blockSize);
			if (mode == 3)
				register = block.clone();
			else if (mode != 2)
				register = decrypting ? x : y;
		}
		return out;
	}

	private static void xor(byte[] target, byte[] with)
	{
		for (int i = 0; i < target.length; i++)
			target[i] ^= with[i];
	}
}
