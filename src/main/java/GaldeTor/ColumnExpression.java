/*
 * Holds a column's name, its optional table qualifier and alias, and the metadata that setMetadata
 * attaches once the column is resolved. The metadata then decides the reported type.
 */
package GaldeTor;

/**
 * An item of a select list: a column, or a function call over columns.
 */
public class ColumnExpression extends SqlExpression {
    protected String name;

    protected String tableName;

    protected String alias;

    protected ColumnMetadata metadata;

    public ColumnExpression(String tableName, String name, String alias) {
        this.tableName = tableName;
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * The alias, else the name.
     */
    public String getLabel() {
        return (this.alias != null) ? this.alias : getName();
    }

    /**
     * True when the column was written without a table qualifier.
     */
    public boolean isUnqualified() {
        return this.tableName == null;
    }

    public ColumnMetadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(ColumnMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public SqlType getType() {
        // Before metadata is set the type comes from SqlExpression; after that it is the schema's
        // java.sql.Types code, wrapped in a new SqlType.
        return (this.metadata != null) ? new SqlType(this.metadata.getSchema().getSqlType()) : super.getType();
    }
}
