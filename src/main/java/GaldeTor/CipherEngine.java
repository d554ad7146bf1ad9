/*
 * Runs javax.crypto Cipher over one message at a time, with the mode and padding chosen by number.
 * Each setter that changes a cipher parameter drops the current Cipher, and the next run builds a
 * new one through start, deriving key and IV from the passphrase when no key is set. Between
 * non-final and final calls run carries the message's byte count and a held last block, and it
 * adds zero and X9.23 padding by hand over NoPadding. finish drives the same path over an input
 * stream, and every result is also kept in buffer.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The symmetric engine behind SymmetricCipher, on the platform's ciphers. Modes and paddings are
 * numbered as SymmetricCipher.MODE_* and PADDING_*. A message runs over process (or
 * processInverse) calls until the final one. Setting a passphrase clears key and IV; without a
 * key, the passphrase gives key and IV by PBKDF2-HMAC-SHA256 (the nonce text, when set, is the
 * salt). Encrypting without an IV (or GCM nonce) picks a random one, which getIv then returns. In
 * GCM the label is the additional authenticated data; with trailing set the tag stays at the end
 * of the cipher text, else it is kept in tag.
 */
public class CipherEngine
{
	public boolean applyingDefaults;

	/**
	 * Indexed by mode number; the code tests 1 (ECB), 4 (CTS) and 6 (GCM) by index, so the order
	 * matters.
	 */
	private static final String[] MODES = {"CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "GCM", "CFB8"};
	/**
	 * Indexed by padding number. Entries 1 and 3 are NoPadding because run pads them by hand, 1
	 * with zeros and 3 as X9.23; 2 means no padding at all.
	 */
	private static final String[] PADDINGS = {"PKCS5Padding", "NoPadding", "NoPadding", "NoPadding", "ISO10126Padding"};

	private final CipherEventSink sink;
	private final Object owner;
	private final String algorithm;
	private boolean streaming, trailing;
	private int mode, padding;
	/**
	 * An empty array means unset; none is ever null.
	 */
	private byte[] key = new byte[0], iv = new byte[0], tag = new byte[0], buffer = new byte[0];
	private String nonce = "", label = "", passphrase = "";
	private InputStream input;
	private OutputStream output;
	/**
	 * The Cipher of the message under way; null makes the next run call start.
	 */
	private Cipher cipher;
	/**
	 * The Cipher mode the current Cipher was started in; run restarts when a call asks for the
	 * other one.
	 */
	private int direction;
	/**
	 * Bytes fed in so far, which sets the pad length at the final call.
	 */
	private long count;
	/**
	 * Decrypted bytes kept back until the final call, since they may be padding.
	 */
	private byte[] held = new byte[0];

	public CipherEngine(CipherEventSink sink, Object owner)
	{
		this(sink, owner, "AES");
	}

	/**
	 * algorithm: a platform cipher name (AES, DES, DESede, RC2, Blowfish, ARCFOUR), else one of
	 * BouncyCastle's (CAST5, Twofish, IDEA, TEA, XTEA) or XXTEA.
	 */
	public CipherEngine(CipherEventSink sink, Object owner, String algorithm)
	{
		this.sink = sink;
		this.owner = owner;
		this.algorithm = algorithm;
	}

	/** SymmetricCipher sets it false, its one value: finish and transformText encrypt. */
	public void setFlag(boolean value)
	{
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int value)
	{
		// An out-of-range value throws PgpException 101 and leaves the mode unchanged.
		if (value < 0 || value >= MODES.length)
			throw new PgpException(101, "The Enum value '" + value + "' is invalid.");
		mode = value;
		// Dropping the Cipher makes the next call start over with the new setting, abandoning any
		// message under way.
		cipher = null;
	}

	public int getPadding()
	{
		return padding;
	}

	public void setPadding(int value)
	{
		if (value < 0 || value >= PADDINGS.length)
			throw new PgpException(101, "The Enum value '" + value + "' is invalid.");
		padding = value;
		cipher = null;
	}

	public byte[] getKey()
	{
		// Returns a copy, though setKey stores the given array itself.
		return key.clone();
	}

	public void setKey(byte[] value)
	{
		key = value == null ? new byte[0] : value;
		cipher = null;
	}

	public byte[] getIv()
	{
		return iv.clone();
	}

	public void setIv(byte[] value)
	{
		iv = value == null ? new byte[0] : value;
		cipher = null;
	}

	public byte[] getTag()
	{
		return tag.clone();
	}

	public void setTag(byte[] value)
	{
		// Keeps the Cipher: start takes the GCM tag length from this tag and the final
		// processInverse appends it, so set it before a message's first call.
		tag = value == null ? new byte[0] : value;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String value)
	{
		nonce = value == null ? "" : value;
		cipher = null;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String value)
	{
		label = value == null ? "" : value;
		cipher = null;
	}

	public void setPassphrase(String value)
	{
		passphrase = value == null ? "" : value;
		// With key and IV cleared, start derives both from the passphrase.
		key = iv = new byte[0];
		cipher = null;
	}

	public boolean isStreaming()
	{
		return streaming;
	}

	public void setStreaming(boolean value)
	{
		streaming = value;
	}

	public boolean isTrailing()
	{
		return trailing;
	}

	public void setTrailing(boolean value)
	{
		trailing = value;
	}

	/** The encoding of transformText's cipher text. */
	public String getEncoding()
	{
		return "base64";
	}

	/** The charset of text values (keys, IVs and the text of transformText). */
	public String getTextFormat()
	{
		return "UTF-8";
	}

	/** The output of the last process, processInverse or finish. */
	public byte[] getBuffer()
	{
		return buffer;
	}

	/** Encrypts text to base64. */
	public String transformText(String value)
	{
		if (value == null)
			return null;
		// One final call, so each text is a whole message.
		return Base64.getEncoder().encodeToString(process(value.getBytes(StandardCharsets.UTF_8), true));
	}

	/** Drops a message that is under way; the next call starts a new one. */
	public void initialize()
	{
		// start resets held and count when the next message begins.
		cipher = null;
	}

	public byte[] process(byte[] data, boolean isFinal)
	{
		return run(Cipher.ENCRYPT_MODE, data, isFinal);
	}

	public byte[] processInverse(byte[] data, boolean isFinal)
	{
		return run(Cipher.DECRYPT_MODE, data, isFinal);
	}

	public void setInput(InputStream value)
	{
		input = value;
	}

	public void setOutput(OutputStream value)
	{
		output = value;
	}

	/**
	 * Runs the whole input stream through the cipher into the output stream (or the buffer),
	 * reporting progress.
	 */
	public void finish()
	{
		if (input == null)
			throw new PgpException(104, "No input stream specified.");
		try
		{
			// available() is only an estimate, so the progress total can differ from the bytes
			// read.
			long total = input.available();
			int done = 0;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] chunk = new byte[65536];
			notify(0, "Encrypting.");
			// Starts a fresh message so bytes from earlier process calls are not mixed in.
			cipher = null;
			for (int n; (n = input.read(chunk)) >= 0; )
			{
				// Copied to length n so a short read does not pass stale bytes.
				emit(all, run(Cipher.ENCRYPT_MODE, Arrays.copyOf(chunk, n), false));
				done += n;
				if (sink != null)
					sink.notifyProgress(total, done);
			}
			// The empty final call releases padding, held bytes and any GCM tag.
			emit(all, run(Cipher.ENCRYPT_MODE, new byte[0], true));
			// With an output stream set, all output went there and buffer is empty.
			buffer = all.toByteArray();
			notify(0, "Done.");
		}
		catch (IOException ex)
		{
			throw new PgpException(104, "I/O error: " + ex.getMessage());
		}
	}

	public void flush()
	{
		try
		{
			if (output != null)
				output.flush();
		}
		catch (IOException ex)
		{
			throw new PgpException(104, "I/O error: " + ex.getMessage());
		}
	}

	public void close()
	{
		try
		{
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			input = null;
			output = null;
			cipher = null;
		}
		catch (IOException ex)
		{
			throw new PgpException(104, "I/O error: " + ex.getMessage());
		}
	}

	private void emit(ByteArrayOutputStream all, byte[] data)
		throws IOException
	{
		if (output != null)
			output.write(data);
		else
			all.write(data);
	}

	private void notify(int code, String status)
	{
		if (sink != null)
			sink.notifyStatus(code, status);
	}

	private boolean isStream()
	{
		return algorithm.equals("ARCFOUR");
	}

	private boolean manualPadding()
	{
		// CTS and GCM run with NoPadding and the stream cipher takes none, so only block modes pad
		// by hand.
		return (padding == 1 || padding == 3) && mode != 4 && mode != 6 && !isStream();
	}

	private byte[] run(int dir, byte[] data, boolean isFinal)
	{
		if (data == null)
			data = new byte[0];
		try
		{
			// A direction change restarts, so switching between process and processInverse
			// abandons the message.
			if (cipher == null || direction != dir)
				start(dir);
			int bs = cipher.getBlockSize();
			byte[] out;
			if (!isFinal)
			{
				out = cipher.update(data);
				// update may return null when it has no output yet.
				out = out == null ? new byte[0] : out;
				count += data.length;
				if (manualPadding() && dir == Cipher.DECRYPT_MODE)
				{
					// The last block may hold the padding: keep it until the final call.
					out = join(held, out);
					// Holds back up to one block: with 16-byte blocks and 32 bytes decrypted, 16
					// go out and 16 are held.
					held = Arrays.copyOfRange(out, Math.max(0, out.length - bs), out.length);
					out = Arrays.copyOf(out, out.length - held.length);
				}
				return buffer = out;
			}
			Cipher c = cipher;
			// Cleared before doFinal, so even a failing final call leaves the next one to start
			// afresh.
			cipher = null;
			count += data.length;
			if (mode == 6 && dir == Cipher.DECRYPT_MODE && !trailing)
				data = join(data, tag);
			if (manualPadding() && dir == Cipher.ENCRYPT_MODE)
			{
				// Bytes to the next block boundary of the whole message: 20 bytes in 16-byte
				// blocks give n = 12, so 12 zeros, or 11 zeros and 0x0C for X9.23. At a boundary,
				// zero padding adds nothing; X9.23 adds a full block.
				int n = bs - (int)(count % bs);
				byte[] pad = new byte[padding == 1 && n == bs ? 0 : n];
				if (padding == 3)
					pad[n - 1] = (byte)n;
				data = join(data, pad);
			}
			out = join(held, c.doFinal(data));
			held = new byte[0];
			// Only X9.23 records its length, so only it is stripped.
			if (manualPadding() && dir == Cipher.DECRYPT_MODE && padding == 3)
				out = stripX923(out, bs);
			if (mode == 6 && dir == Cipher.ENCRYPT_MODE)
			{
				// The 128-bit tag is the last 16 output bytes; it always goes to tag and stays in
				// the output only when trailing.
				tag = Arrays.copyOfRange(out, out.length - 16, out.length);
				if (!trailing)
					out = Arrays.copyOf(out, out.length - 16);
			}
			return buffer = out;
		}
		catch (AEADBadTagException ex)
		{
			throw new PgpException(103, "Authentication failed: the tag does not match the data.");
		}
		catch (BadPaddingException ex)
		{
			throw new PgpException(103, "Decryption failed: bad padding (wrong key or data).");
		}
		catch (GeneralSecurityException | IllegalArgumentException | IllegalStateException ex)
		{
			cipher = null;
			throw new PgpException(102, "Cipher error: " + ex.getMessage());
		}
	}

	private void start(int dir)
		throws GeneralSecurityException
	{
		String transformation = isStream() ? algorithm : algorithm + "/" + MODES[mode] + "/"
				+ (mode == 4 || mode == 6 ? "NoPadding" : PADDINGS[padding]);
		// An installed provider is used when one offers the algorithm; otherwise BouncyCastle.
		Cipher c = Security.getProviders("Cipher." + algorithm) != null ? Cipher.getInstance(transformation)
				: Cipher.getInstance(transformation, Extra.PROVIDER);
		// A derived key persists until setKey or setPassphrase clears it.
		if (key.length == 0 && passphrase.length() > 0)
			derive(c.getBlockSize());
		SecretKeySpec k = new SecretKeySpec(key, algorithm);
		// A set or derived IV wins; GCM uses the nonce text only when there is none.
		byte[] ivBytes = iv.length > 0 ? iv : (mode == 6 && nonce.length() > 0)
				? nonce.getBytes(StandardCharsets.UTF_8) : null;
		if (isStream() || mode == 1)
			c.init(dir, k);
		else if (ivBytes == null && dir == Cipher.ENCRYPT_MODE)
		{
			// The Cipher picks a random IV, kept in iv so getIv returns it.
			c.init(dir, k);
			iv = c.getIV();
		}
		else if (ivBytes == null)
			throw new PgpException(102, "No IV specified.");
		else if (mode == 6)
			c.init(dir, k, new GCMParameterSpec(dir == Cipher.DECRYPT_MODE && !trailing ? tag.length * 8 : 128, ivBytes));
		else
			c.init(dir, k, new IvParameterSpec(ivBytes));
		// GCM needs the additional authenticated data before any message data.
		if (mode == 6 && label.length() > 0)
			c.updateAAD(label.getBytes(StandardCharsets.UTF_8));
		cipher = c;
		direction = dir;
		count = 0;
		held = new byte[0];
	}

	private void derive(int blockSize)
		throws GeneralSecurityException
	{
		int keyLength = algorithm.equals("AES") ? 32 : algorithm.equals("DESede") ? 24 : algorithm.equals("DES") ? 8 : 16;
		// IV bytes: none when an IV is set or unused (ECB, ARCFOUR), 12 for GCM, else the block
		// size.
		int ivLength = iv.length > 0 || mode == 1 || isStream() ? 0 : mode == 6 ? 12 : blockSize;
		byte[] salt = nonce.length() > 0 ? nonce.getBytes(StandardCharsets.UTF_8) : new byte[8];
		// One PBKDF2 run gives key then IV: AES-CBC asks for 32 + 16 = 48 bytes.
		PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 10000, (keyLength + ivLength) * 8);
		byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		key = Arrays.copyOf(bytes, keyLength);
		if (ivLength > 0)
			iv = Arrays.copyOfRange(bytes, keyLength, bytes.length);
	}

	private static byte[] stripX923(byte[] out, int bs)
	{
		// The last byte is the pad length n, which must be 1 to bs and fit; the n - 1 bytes before
		// it must be zero. Ending 00 00 03 drops three bytes; an empty output throws.
		int n = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
		if (n < 1 || n > bs || n > out.length)
			throw new PgpException(103, "Decryption failed: bad padding (wrong key or data).");
		for (int i = out.length - n; i < out.length - 1; i++)
			if (out[i] != 0)
				throw new PgpException(103, "Decryption failed: bad padding (wrong key or data).");
		return Arrays.copyOf(out, out.length - n);
	}

	/** BouncyCastle, made when a cipher first needs it, with XxteaEngine added. */
	private static class Extra
	{
		/**
		 * Holder class: the JVM builds the provider only when start first names PROVIDER.
		 */
		static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

		static
		{
			PROVIDER.addAlgorithm("Cipher.XXTEA", XxteaEngine.Spi.class.getName());
		}
	}

	private static byte[] join(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
