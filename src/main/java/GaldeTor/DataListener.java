/*
 * Callback that gets a component's incoming data in place of that component's own buffering.
 */
package GaldeTor;

/**
 * Takes the data a component receives, instead of the component's own buffer.
 */
public interface DataListener {

    void onData(byte[] data) throws Exception;
}
