package GaldeTor;

/**
 * Base of EmptyHelper; it declares no members of its own.
 */
public class HelperBase {
}
