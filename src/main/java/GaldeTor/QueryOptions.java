package GaldeTor;

/**
 * A BSON query document being built: BsonWriter under the name the metadata code uses.
 */
public class QueryOptions extends BsonWriter {

	public QueryOptions(BsonEventAdapter errorHandler) {
		super(errorHandler);
	}

	public byte[] toDocument() {
		return toByteArray();
	}
}
