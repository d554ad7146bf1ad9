package GaldeTor;

/**
 * A column as a provider links it to a column of another provider: a FieldReference.
 */
public interface ColumnRef {
}
