package GaldeTor;

/**
 * A BSON query document being built: BsonWriter under the name the metadata code uses.
 */
public class QueryOptions extends BsonWriter {

	public QueryOptions(BsonEventHandler errorHandler) {
		super(errorHandler);
	}

	public byte[] toDocument() {
		return toByteArray();
	}
}
