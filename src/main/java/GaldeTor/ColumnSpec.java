/*
 * An immutable select-list column tied to the CollectionRef it reads. belongsTo lets a qualifier,
 * such as t in t.x, be matched against that collection's name or alias.
 */
package GaldeTor;

/**
 * A column of a query's select list: the source field, its label and its collection.
 */
public class ColumnSpec implements Cloneable {
    private final String name;

    private final String alias;

    private final CollectionRef table;

    public ColumnSpec(String name, String alias, CollectionRef table) {
        this.name = name;
        this.alias = alias;
        this.table = table;
    }

    /**
     * The source field.
     */
    public String getName() {
        return this.name;
    }

    /**
     * The label: the alias, else the name.
     */
    public String getAlias() {
        // A null alias falls back to the name, so this never returns null unless the name is null.
        return (this.alias != null) ? this.alias : this.name;
    }

    public CollectionRef getTable() {
        return this.table;
    }

    /**
     * True when the column's collection has this name or alias.
     */
    public boolean belongsTo(String tableOrAlias) {
        // Case-insensitive. A null table gives false, and a null name or alias on the table simply
        // fails to match; tableOrAlias itself must not be null.
        return this.table != null && (tableOrAlias.equalsIgnoreCase(this.table.getName())
                || tableOrAlias.equalsIgnoreCase(this.table.getAlias()));
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy: the clone shares the same CollectionRef and strings, which are all
            // held in final fields.
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
