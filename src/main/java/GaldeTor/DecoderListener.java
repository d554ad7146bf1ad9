/*
 * Callbacks for a streaming decoder: element starts with name and type, scalar text, element ends,
 * and errors.
 */
package GaldeTor;

/**
 * Receives the events of BerStreamDecoder: the start of each element, the text of a value, and
 * the name of each element as it ends (null when the outermost element ends).
 */
public interface DecoderListener {

	void onStart(String name, int type);

	void onString(String value);

	void onName(String name);

	void onError(int code, String message);
}
