package GaldeTor;

/**
 * The collection a query reads: its name, the database when the query names one (db.collection),
 * and its alias.
 */
public class CollectionRef {
    private final String database;

    private final String name;

    private final String alias;

    public CollectionRef(String name) {
        this(null, name, null);
    }

    public CollectionRef(String database, String name, String alias) {
        this.database = database;
        this.name = name;
        this.alias = alias;
    }

    public String getDatabase() {
        return this.database;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * The parser refuses a subquery in FROM, so a collection is never derived.
     */
    public boolean isDerived() {
        return false;
    }

    /**
     * The query of a derived table; null, as no table is derived.
     */
    public AbstractQueryBase getQuery() {
        return null;
    }

    public CollectionRef getBaseTable() {
        return this;
    }

    /** TDS table names: no catalog part, the database as the schema, the collection as the table. */
    public String getCatalog() {
        return null;
    }

    public String getSchema() {
        return this.database;
    }

    public String getTableName() {
        return this.name;
    }
}
