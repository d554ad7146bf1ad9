/*
 * An immutable record of five values stored as given. maxByteSize is a plain int with no range
 * check, and the four names may be null or empty.
 */
package GaldeTor;

/**
 * UDT_INFO of a TYPE_INFO: the CLR type of a user-defined type column.
 */
public class FedAuthInfoToken {
    public final int maxByteSize;

    public final String database;

    public final String schema;

    public final String typeName;

    public final String assembly;

    public FedAuthInfoToken(int maxByteSize, String database, String schema, String typeName, String assembly) {
        this.maxByteSize = maxByteSize;
        this.database = database;
        this.schema = schema;
        this.typeName = typeName;
        this.assembly = assembly;
    }
}
