/*
 * Wraps the Charset used to encode strings. The private constructor means DEFAULT is the only
 * instance.
 */
package GaldeTor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A text encoding that ByteArrayWriter encodes strings with.
 */
public final class TextEncodings {
	/** UTF-8, the encoding of BSON text. */
	public static final TextEncodings DEFAULT = new TextEncodings(StandardCharsets.UTF_8);

	public final Charset charset;

	private TextEncodings(Charset charset) {
		this.charset = charset;
	}
}
