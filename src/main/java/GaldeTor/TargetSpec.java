package GaldeTor;

/**
 * The target a ConnectionProvider transforms its source's data for.
 */
public class TargetSpec {
}
