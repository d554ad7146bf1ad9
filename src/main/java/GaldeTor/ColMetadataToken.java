/*
 * Keeps the caller's array itself, so later changes to that array show through.
 */
package GaldeTor;

/**
 * COLMETADATA: the columns of the rows that follow.
 */
public class ColMetadataToken implements Token {
    public final ColumnMetadata[] columns;

    public ColMetadataToken(ColumnMetadata[] columns) {
        this.columns = columns;
    }
}
