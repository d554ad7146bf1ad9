/*
 * Carries a result's column metadata, rows and source collection together. The array and list are
 * kept as passed, not copied, so later changes by the caller show through the getters.
 */
package GaldeTor;

import java.util.List;

/**
 * A statement's result ready to be written: the TDS columns, the rows and the collection read.
 */
public class EncodedContent {
    private final ColumnMetadata[] columns;

    private final List<Object[]> rows;

    private final CollectionRef table;

    public EncodedContent(ColumnMetadata[] columns, List<Object[]> rows, CollectionRef table) {
        this.columns = columns;
        this.rows = rows;
        this.table = table;
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public CollectionRef getTable() {
        return table;
    }
}
