/*
 * Carries the same column array as ColMetadataToken; only the subclass type sets it apart.
 */
package GaldeTor;

/**
 * ALTMETADATA: the columns of the compute rows that follow.
 */
public class ColMetadataAltToken extends ColMetadataToken {

    public ColMetadataAltToken(ColumnMetadata[] columns) {
        super(columns);
    }
}
