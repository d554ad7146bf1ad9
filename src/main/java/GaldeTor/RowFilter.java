package GaldeTor;

/**
 * A row filter a provider can be handed. The MongoDB queries keep their criteria in the model instead.
 */
public interface RowFilter {
}
