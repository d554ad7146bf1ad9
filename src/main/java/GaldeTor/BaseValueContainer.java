/*
 * Adds a target name to the ValueContainer contract for its subclasses.
 */
package GaldeTor;

/**
 * A ValueContainer registered under a target name.
 */
abstract class BaseValueContainer implements ValueContainer {
    /**
     * Subclasses assign it; nothing here sets it.
     */
    protected String targetName;
}
