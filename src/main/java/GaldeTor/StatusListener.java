/*
 * Callbacks that report connection events, errors and warnings, each with a numeric code and a
 * message.
 */
package GaldeTor;

public interface StatusListener extends BaseListener {

	public void notifyEvent(final String connectionId, final int errorCode, final String message);

	public void notifyCode(final int errorCode, final String message);

	public void notifyWarning(final int errorCode, final String message);
}
