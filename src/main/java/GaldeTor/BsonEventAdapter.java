package GaldeTor;

/**
 * The BsonEventHandler that BsonWriter reports its errors to.
 */
public interface BsonEventAdapter extends BsonEventHandler {
}
