/*
 * Callbacks for string values, binary values and ends; BsonWriter reports its errors through
 * onStringValue.
 */
package GaldeTor;

public interface BsonEventHandler {

	void onStringValue(int type, String value);

	void onBinaryValue(int type, String value, byte[] buffer);

	void onEnd(int type);
}
