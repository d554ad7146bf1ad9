/*
 * Holds the state a parsed query shares (main table, parent tables, attributes, limit, skip, name)
 * and resolves table and column references against it. findColumn, findColumns and getColumnNames
 * read columns from getColumns, which returns an empty list here, so they match only when
 * getColumns is overridden. A derived table hands column lookups to its own query, and resolveName
 * follows such tables down to a base name. execute and clone are abstract, and copyFrom carries
 * the shared state from one query to another.
 */
package GaldeTor;

public abstract class AbstractQueryBase implements Traversable, Resettable {
    protected Session session;

    protected ObjectList<String> names = new ObjectList();

    protected String name;

    protected CollectionRef table;

    protected ObjectList<Attribute> attributes;

    protected int limit;

    /**
     * Starts at -1, while the constructor sets limit to 0; both getters return the stored values
     * unchanged.
     */
    protected int skip = -1;

    /**
     * Null until setParents is called; getParents hands back the same list object, not a copy.
     */
    protected ObjectList<CollectionRef> parents;

    protected AbstractQueryBase(Session session) {
        this.attributes = new ObjectList();
        this.limit = 0;
        this.parents = null;
        this.session = session;
    }

    @Override
    public abstract void execute(QueryVisitor visitor) throws Exception;

    public Session getSession() {
        return this.session;
    }

    public CollectionRef getTable() {
        return this.table;
    }

    public ObjectList<String> getNames() {
        return this.names;
    }

    /**
     * Returns a new empty list on every call, so every column lookup below finds nothing unless
     * this is overridden.
     */
    public ObjectList<ColumnSpec> getColumns() {
        return new ObjectList();
    }

    public void setColumns(ObjectList<ColumnSpec> columns) {}

    public void setParents(ObjectList<CollectionRef> parents) {
        this.parents = parents;
    }

    public ObjectList<CollectionRef> getParents() {
        return this.parents;
    }

    public RowFilter getFilter() {
        return null;
    }

    public void setFilter(RowFilter filter) {}

    public void setOptionalFilter(RowFilter filter) {}

    /**
     * A null tableName or columnName matches anything: findColumns(null, null) returns every
     * column, and findColumns("t", null) returns the columns that belongsTo "t". The column name
     * is compared case-insensitively with the alias only.
     */
    public ObjectList<ColumnSpec> findColumns(String tableName, String columnName) {
        ObjectList<ColumnSpec> result = new ObjectList();
        ObjectList<ColumnSpec> columns = getColumns();
        if (columns != null)
            for (ColumnSpec column : columns) {
                boolean found = true;
                if (tableName != null)
                    found &= column.belongsTo(tableName);
                if (columnName != null)
                    found &= columnName.equalsIgnoreCase(column.getAlias());
                if (found)
                    result.add(column);
            }
        return result;
    }

    public ObjectList<String> getColumnNames() {
        ObjectList<String> list = new ObjectList();
        for (ColumnSpec column : getColumns())
            list.add(column.getName());
        return list;
    }

    /**
     * Returns a clone of the first matching column, or null, so callers can change the result
     * without touching the query. When a table name is given, the table is found first; if it is
     * derived, the search moves into its query with no table qualifier.
     */
    public ColumnSpec findColumn(String tableName, String columnName) {
        if (columnName == null)
            return null;
        CollectionRef table = null;
        if (tableName != null && tableName.length() > 0) {
            table = findTable(tableName);
            if (table != null && table.isDerived())
                return table.getQuery().findColumn(null, columnName);
        }
        for (ColumnSpec column : getColumns()) {
            String original = column.getName();
            String alias = column.getAlias();
            CollectionRef colTable = column.getTable();
            boolean valid = false;
            // If a table name was given but not found, table stays null and every column is a
            // candidate, so "x.col" then matches like plain "col".
            if (table != null) {
                String tableSource = table.getName();
                String tableAlias = table.getAlias();
                // A column matches when the given name, the table's source name or its alias
                // equals the column table's name or alias; a column with no table never matches a
                // qualified lookup.
                if (colTable != null) {
                    if (tableName.equals(colTable.getName()) || tableName
                            .equals(colTable.getAlias())) {
                        valid = true;
                    } else if (tableSource.equals(colTable.getName()) || tableSource
                            .equals(colTable.getAlias())) {
                        valid = true;
                    } else if (tableAlias != null && (tableAlias.equals(colTable.getName()) || tableAlias
                            .equals(colTable.getAlias()))) {
                        valid = true;
                    }
                }
            } else {
                valid = true;
            }
            // Both the original name and the alias are compared case-insensitively, so "ID"
            // matches a column named "id".
            if (valid && (columnName
                    .equalsIgnoreCase(original) ||
                    columnName.equalsIgnoreCase(alias)))
                return (ColumnSpec)column.clone();
        }
        return null;
    }

    /**
     * A base table yields its own name. For a table backed by a query, the name of that query's
     * table is resolved again inside it, repeating down the chain. An unknown name, or a query
     * with no table, returns the name unchanged.
     */
    public String resolveName(String name) {
        CollectionRef table = findTable(name);
        if (table != null) {
            if (table.getQuery() == null)
                return table.getName();
            CollectionRef parentTable = table.getQuery().getTable();
            if (parentTable != null)
                return table.getQuery().resolveName(parentTable.getName());
        }
        return name;
    }

    /**
     * Only this query's own table is checked, against its name and then its alias. A null name, or
     * no table at all, returns getTable() as is (possibly null); a mismatch returns null.
     */
    public CollectionRef findTable(String name) {
        CollectionRef r = null;
        if (getTable() != null && name != null) {
            CollectionRef candidate = getTable();
            if (ExceptionFormatter.equal(name, candidate.getName())) {
                r = candidate;
            } else if (ExceptionFormatter.equal(name, candidate.getAlias())) {
                r = candidate;
            }
        } else {
            r = getTable();
        }
        return r;
    }

    public ObjectList<Attribute> getAttributes() {
        return this.attributes;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getSkip() {
        return this.skip;
    }

    /**
     * A name with text wins; otherwise the base table's name when present; every other case gives
     * an empty string, never null.
     */
    public String getName() {
        if (StringChecks.hasText(this.name))
            return this.name;
        if (getTable() != null) {
            CollectionRef p = getTable().getBaseTable();
            if (p != null && p.getName() != null)
                return p.getName();
        } else {
            return "";
        }
        return "";
    }

    public void setTable(CollectionRef collection) {
        this.table = collection;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True only for a NestedTable whose children list is non-null and non-empty.
     */
    public boolean hasChildren() {
        return (this instanceof NestedTable && ((NestedTable)this)
                .getChildren() != null && ((NestedTable)this)
                .getChildren().size() > 0);
    }

    @Override
    public abstract Object clone();

    /**
     * names is cloned, and attributes is rebuilt as a new list holding the same Attribute objects.
     * session, table and parents are shared with value, so changes made through the parents list
     * show up in both queries.
     */
    protected void copyFrom(AbstractQueryBase value) {
        this.session = value.session;
        this.names = (value.names == null) ? null : (ObjectList<String>)value.names.clone();
        this.name = value.name;
        this.table = value.table;
        this.parents = value.parents;
        if (value.attributes != null) {
            this.attributes = new ObjectList();
            for (Attribute a : value.attributes)
                this.attributes.add(a);
        } else {
            this.attributes = null;
        }
    }
}
