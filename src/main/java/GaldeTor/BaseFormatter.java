package GaldeTor;

/**
 * Base of the attribute formatters.
 */
public abstract class BaseFormatter implements FormatterInfo {
}
