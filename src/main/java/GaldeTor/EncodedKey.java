/*
 * An immutable value with public final fields; the constructor stores its four arguments as given,
 * with none checked or defaulted.
 */
package GaldeTor;

/**
 * A key in text form for KeyCodec: format 7 is XML (DSAKeyValue), 17 is PEM.
 */
public class EncodedKey
{
	public final int format;
	public final String text;
	public final String password;
	public final String marker;

	public EncodedKey(int format, String text, String password, String marker)
	{
		this.format = format;
		this.text = text;
		this.password = password;
		this.marker = marker;
	}
}
