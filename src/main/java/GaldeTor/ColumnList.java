/*
 * Public mutable fields only; parameters holds the ColumnInfo entries of the call.
 */
package GaldeTor;

/**
 * An RPC request: the procedure's name or id, its option flags and its parameters.
 */
public class ColumnList {
    public FeatureExtData header;

    public short nameId;

    public String name;

    public short status;

    public ColumnInfo[] parameters;
}
