package GaldeTor;

/**
 * Implementations supply a source and a target, and may throw any Exception from transform.
 */
public interface ConnectionProvider {



    /**
     * Gets a data source
     */
    PathColumnSpec getSource();

    /**
     * Gets a target
     */
    TargetSpec getTarget();

    /**
     * Transforms input data
     * @param data The input data
     */
    Object transform(Object data) throws Exception;
}
