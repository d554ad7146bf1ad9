package GaldeTor;

/**
 * Base of DefaultSettings; it declares no members of its own.
 */
public class BaseSettings {
}
