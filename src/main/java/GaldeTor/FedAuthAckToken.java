/*
 * An immutable record. schemaPresent is kept as a raw byte, and nothing ties the three names to
 * it, so they are stored whatever the flag says.
 */
package GaldeTor;

/**
 * XML_INFO of a TYPE_INFO: the schema collection of an XML column, when present.
 */
public class FedAuthAckToken {
    public final byte schemaPresent;

    public final String database;

    public final String owningSchema;

    public final String collection;

    public FedAuthAckToken(byte schemaPresent, String database, String owningSchema, String collection) {
        this.schemaPresent = schemaPresent;
        this.database = database;
        this.owningSchema = owningSchema;
        this.collection = collection;
    }
}
