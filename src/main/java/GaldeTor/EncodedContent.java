package GaldeTor;

import java.util.List;

/**
 * A statement's result ready to be written: the TDS columns, the rows and the collection read.
 */
public class EncodedContent {
    private final ColumnMetadata[] payload;

    private final List<Object[]> rows;

    private final CollectionRef ref;

    public EncodedContent(ColumnMetadata[] payload, List<Object[]> rows, CollectionRef ref) {
        this.payload = payload;
        this.rows = rows;
        this.ref = ref;
    }

    public ColumnMetadata[] getPayload() {
        return payload;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public CollectionRef getRef() {
        return ref;
    }
}
