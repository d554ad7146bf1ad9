/*
 * A plain mutable holder; its fields are set directly by the code that builds or reads the
 * request.
 */
package GaldeTor;

/**
 * A parameter of an RPC request: its name, status flags, type and value.
 */
public class ColumnInfo {
    public String name;

    public byte status;

    public TypeInfo typeInfo;

    public Object value;
}
