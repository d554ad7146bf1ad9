/*
 * A column expression for a document field, made from a name alone or with a table and alias; it
 * adds nothing to ColumnExpression beyond the ColumnRef marker.
 */
package GaldeTor;

/**
 * A plain field of the documents, such as city or address.zip. Only these become $group keys.
 */
public class FieldReference extends ColumnExpression implements ColumnRef {

    public FieldReference(String name) {
        // No table and no alias, only the field name.
        super(null, name, null);
    }

    public FieldReference(String tableName, String name, String alias) {
        super(tableName, name, alias);
    }
}
