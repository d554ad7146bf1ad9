package GaldeTor;

/**
 * Receives a data provider's events (MongoDB's provider sends none).
 */
public interface Listener {
}
