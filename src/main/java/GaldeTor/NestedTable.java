/*
 * A query node that holds a column list and a list of child tables, and that dispatches itself to
 * a QueryVisitor.
 */
package GaldeTor;

/**
 * A query level that only lists columns, and the levels nested under it.
 */
public class NestedTable extends AbstractQueryBase {
    private ObjectList<ColumnSpec> columns = new ObjectList<ColumnSpec>();

    private final ObjectList<NestedTable> children = new ObjectList<NestedTable>();

    public NestedTable(Session session) {
        super(session);
    }

    public ObjectList<NestedTable> getChildren() {
        return this.children;
    }

    public void addColumns(ObjectList<ColumnSpec> columns) {
        // The given columns are appended to those already held, not substituted for them.
        this.columns.addAll(columns);
    }

    @Override
    public ObjectList<ColumnSpec> getColumns() {
        return this.columns;
    }

    @Override
    public void execute(QueryVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    @Override
    public Object clone() {
        NestedTable copy = new NestedTable(this.session);
        copy.copyFrom(this);
        // The copy gets its own lists, but the column and child objects in them are the same ones
        // this node holds.
        copy.columns.addAll(this.columns);
        copy.children.addAll(this.children);
        return copy;
    }
}
