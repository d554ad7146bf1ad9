/*
 * Callback that is given each chunk of bytes read from a server connection.
 */
package GaldeTor;

/**
 * Receives the bytes read from a server connection.
 */
public interface DataHandler {
	boolean handleData(byte[] data) throws Exception;
}
