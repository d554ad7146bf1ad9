/*
 * Immutable except for statement, which only the derived-table constructor sets; isDerived,
 * getQuery and getStatement all depend on it. getBaseTable follows derived tables down to the
 * collection actually read. getCatalog, getSchema and getTableName map the reference onto a
 * three-part table name.
 */
package GaldeTor;

/**
 * The collection a query reads: its name, the database when the query names one (db.collection),
 * and its alias.
 */
public class CollectionRef implements QueryNode {
    private final String database;

    private final String name;

    private final String alias;

    private SqlStatement statement;

    /**
     * A subquery in FROM, named by its alias.
     */
    public CollectionRef(SqlStatement statement, String alias) {
        // The alias also serves as the name, so a derived table is found by its alias; the
        // database stays null.
        this(null, alias, alias);
        this.statement = statement;
    }

    public CollectionRef(String name) {
        // With no alias given, getAlias returns null rather than the name.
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
     * True for a subquery in FROM, whose rows the engine reads first.
     */
    public boolean isDerived() {
        return this.statement != null;
    }

    /**
     * The query of a derived table, else null.
     */
    public AbstractQueryBase getQuery() {
        return (this.statement == null) ? null : this.statement.getQuery();
    }

    /**
     * The statement of a derived table, else null.
     */
    public SqlStatement getStatement() {
        return this.statement;
    }

    public CollectionRef getBaseTable() {
        // Recurses through nested subqueries: FROM (SELECT ... FROM (SELECT ... FROM c) a) b
        // yields c.
        return isDerived() ? getQuery().getTable().getBaseTable() : this;
    }

    /** TDS table names: no catalog part, the database as the schema, the collection as the table. */
    public String getCatalog() {
        // Always null: the database fills the schema part instead.
        return null;
    }

    public String getSchema() {
        return this.database;
    }

    public String getTableName() {
        return this.name;
    }
}
