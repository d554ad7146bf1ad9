/*
 * Public facade over CipherEngine for symmetric cipher settings and data processing. Every
 * property and processing call delegates to the single engine built in the constructor. Each call
 * converts a checked PgpException into a WrappedException, so callers need not declare it. The
 * mode and padding properties also accept names that map onto the integer constants below. The
 * class serves as the engine's event sink as well, forwarding status and progress to an optional
 * StatusListener that can be swapped at any time.
 */
package GaldeTor;

import java.io.InputStream;
import java.io.OutputStream;

public class SymmetricCipher implements CipherEventSink
{
	/**
	 * Mode codes handed to the engine; getModeName and setModeName map each one to the name of the
	 * same letters.
	 */
	public static final int MODE_CBC = 0;
	public static final int MODE_ECB = 1;
	public static final int MODE_OFB = 2;
	public static final int MODE_CFB = 3;
	public static final int MODE_CTS = 4;
	public static final int MODE_8OFB = 5;
	public static final int MODE_GCM = 6;
	public static final int MODE_8CFB = 7;
	/**
	 * Padding codes handed to the engine; getPaddingName and setPaddingName map them to names.
	 */
	public static final int PADDING_PKCS7 = 0;
	public static final int PADDING_ZEROS = 1;
	public static final int PADDING_NONE = 2;
	public static final int PADDING_ANSIX923 = 3;
	public static final int PADDING_ISO10126 = 4;
	
	/**
	 * Created once in the constructor and used by every other method.
	 */
	private CipherEngine engine = null;
	private StatusListener listener = null;
	
	public SymmetricCipher()
	{
		this(null);
	}
	
	public SymmetricCipher(StatusListener listener)
	{
		this.listener = listener;
		
		try
		{
			// this fills both engine arguments; the class implements CipherEventSink, whose notify
			// methods below forward to the listener.
			engine = new CipherEngine(this, this);
			// The flag is set only while the defaults below are applied and is cleared afterwards.
			engine.applyingDefaults = true;

			// Defaults are CBC mode, PKCS7 padding, non-streaming, and an empty key, IV, tag,
			// passphrase, nonce and label.
			engine.setFlag(false);
			engine.setMode(MODE_CBC);
			engine.setPassphrase("");
			engine.setKey(new byte[] {});
			engine.setIv(new byte[] {});
			engine.setTag(new byte[] {});
			engine.setNonce("");
			engine.setLabel("");
			engine.setStreaming(false);
			engine.setPadding(PADDING_PKCS7);
			engine.setTrailing(false);
		}
		catch (PgpException ex) {}
		
		// Reached even when a default setter throws, because that exception is swallowed, so the
		// flag does not stay set.
		engine.applyingDefaults = false;
	}
	
	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	public int getMode()
	{
		return engine.getMode();
	}
	
	/**
	 * Any engine value outside 0..7, such as 9, throws a WrappedException.
	 */
	public String getModeName()
	{
		try
		{
			int value = getMode();
			String modeName;
			switch (value) {
				case 0: modeName = "CBC"; break;
				case 1: modeName = "ECB"; break;
				case 2: modeName = "OFB"; break;
				case 3: modeName = "CFB"; break;
				case 4: modeName = "CTS"; break;
				case 5: modeName = "8OFB"; break;
				case 6: modeName = "GCM"; break;
				case 7: modeName = "8CFB"; break;
				default: throw new PgpException("The Enum value '" + value + "' is invalid.");
			}
			return modeName;
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setMode(int value)
	{
		try
		{
			// The int is passed on without checking; only the engine decides whether it is valid.
			engine.setMode(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	/**
	 * Matching ignores case, so "gcm" selects MODE_GCM (6); null or unknown text throws a
	 * WrappedException and leaves the mode unchanged.
	 */
	public void setModeName(String value)
	{
		try
		{
			if (value == null) throw new PgpException("The Enum string value can't be null.");
			else if (value.equalsIgnoreCase("CBC")) setMode(MODE_CBC);
			else if (value.equalsIgnoreCase("ECB")) setMode(MODE_ECB);
			else if (value.equalsIgnoreCase("OFB")) setMode(MODE_OFB);
			else if (value.equalsIgnoreCase("CFB")) setMode(MODE_CFB);
			else if (value.equalsIgnoreCase("CTS")) setMode(MODE_CTS);
			else if (value.equalsIgnoreCase("8OFB")) setMode(MODE_8OFB);
			else if (value.equalsIgnoreCase("GCM")) setMode(MODE_GCM);
			else if (value.equalsIgnoreCase("8CFB")) setMode(MODE_8CFB);
			else throw new PgpException("The Enum string value '" + value + "' is invalid.");
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public String getEncoding()
	{
		return engine.getEncoding();
	}
	
	public void setPassphrase(String value)
	{
		try
		{
			engine.setPassphrase(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] getKey()
	{
		return engine.getKey();
	}
	
	public void setKey(byte[] value)
	{
		try
		{
			// The copy keeps later edits to the caller's array from reaching the engine; null is
			// passed through as null.
			engine.setKey((value != null) ? value.clone() : null);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setKeyRange(byte[] value, int offset, int length)
	{
		try
		{
			// Uses only the length bytes starting at offset, as extracted by ByteUtil.copyRange.
			engine.setKey(ByteUtil.copyRange(value, offset, length));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setKeyText(String value)
	{
		try
		{
			// The text is converted with the engine's current text format, so the resulting key
			// depends on that setting at call time.
			engine.setKey(ByteUtil.textToBytes(value, engine.getTextFormat()));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] getIv()
	{
		return engine.getIv();
	}
	
	public void setIv(byte[] value)
	{
		try
		{
			// Copied for the same reason as the key.
			engine.setIv((value != null) ? value.clone() : null);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setIvRange(byte[] value, int offset, int length)
	{
		try
		{
			engine.setIv(ByteUtil.copyRange(value, offset, length));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setIvText(String value)
	{
		try
		{
			// Converted with the engine's text format, as in setKeyText.
			engine.setIv(ByteUtil.textToBytes(value, engine.getTextFormat()));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] getTag()
	{
		return engine.getTag();
	}
	
	public void setTag(byte[] value)
	{
		try
		{
			// Copied for the same reason as the key.
			engine.setTag((value != null) ? value.clone() : null);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setTagRange(byte[] value, int offset, int length)
	{
		try
		{
			engine.setTag(ByteUtil.copyRange(value, offset, length));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setTagText(String value)
	{
		try
		{
			// Converted with the engine's text format, as in setKeyText.
			engine.setTag(ByteUtil.textToBytes(value, engine.getTextFormat()));
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public String getNonce()
	{
		return engine.getNonce();
	}
	
	public void setNonce(String value)
	{
		try
		{
			engine.setNonce(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public String getLabel()
	{
		return engine.getLabel();
	}
	
	public void setLabel(String value)
	{
		try
		{
			engine.setLabel(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] getBuffer()
	{
		return engine.getBuffer();
	}
	
	public boolean isStreaming()
	{
		return engine.isStreaming();
	}
	
	public void setStreaming(boolean value)
	{
		try
		{
			engine.setStreaming(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}

	public int getPadding()
	{
		return engine.getPadding();
	}
	
	/**
	 * Any engine value outside 0..4 throws a WrappedException.
	 */
	public String getPaddingName()
	{
		try
		{
			int value = getPadding();
			String paddingName;
			switch (value) {
				case 0: paddingName = "PKCS7"; break;
				case 1: paddingName = "ZEROS"; break;
				case 2: paddingName = "NONE"; break;
				case 3: paddingName = "ANSIX923"; break;
				case 4: paddingName = "ISO10126"; break;
				default: throw new PgpException("The Enum value '" + value + "' is invalid.");
			}
			return paddingName;
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setPadding(int value)
	{
		try
		{
			engine.setPadding(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	/**
	 * Matching ignores case, so "iso10126" selects PADDING_ISO10126 (4); null or unknown text
	 * throws a WrappedException.
	 */
	public void setPaddingName(String value)
	{
		try
		{
			if (value == null) throw new PgpException("The Enum string value can't be null.");
			else if (value.equalsIgnoreCase("PKCS7")) setPadding(PADDING_PKCS7);
			else if (value.equalsIgnoreCase("ZEROS")) setPadding(PADDING_ZEROS);
			else if (value.equalsIgnoreCase("NONE")) setPadding(PADDING_NONE);
			else if (value.equalsIgnoreCase("ANSIX923")) setPadding(PADDING_ANSIX923);
			else if (value.equalsIgnoreCase("ISO10126")) setPadding(PADDING_ISO10126);
			else throw new PgpException("The Enum string value '" + value + "' is invalid.");
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public boolean isTrailing()
	{
		return engine.isTrailing();
	}
	
	public void setTrailing(boolean value)
	{
		try
		{
			engine.setTrailing(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public String transformText(String value)
	{
		try
		{
			// Transforms the whole text in one engine call.
			return engine.transformText(value);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}

	public void initialize()
	{
		try
		{
			engine.initialize();
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] process(byte[] buffer, boolean isFinal)
	{
		try
		{
			return engine.process(buffer, isFinal);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void finish()
	{
		try
		{
			engine.finish();
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public byte[] processInverse(byte[] buffer, boolean isFinal)
	{
		try
		{
			return engine.processInverse(buffer, isFinal);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void flush()
	{
		try
		{
			engine.flush();
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setInput(InputStream input)
	{
		try
		{
			engine.setInput(input);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void setOutput(OutputStream output)
	{
		try
		{
			engine.setOutput(output);
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	public void close()
	{
		try
		{
			// Does nothing if no engine was created.
			if (engine != null)
				engine.close();
		}
		catch (PgpException ex)
		{
			throw new WrappedException(ex);
		}
	}
	
	/**
	 * Events are dropped while no listener is set; the field is read at event time, so setListener
	 * affects the next event.
	 */
	public void notifyStatus(int statusCode, String status)
	{
		if (listener != null)
			listener.onStatus(statusCode, status);
	}
	
	public void notifyProgress(long totalSize, int completedSize)
	{
		if (listener != null)
			listener.onProgress(totalSize, completedSize);
	}
}
