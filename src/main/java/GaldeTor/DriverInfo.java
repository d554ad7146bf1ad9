/*
 * Abstract factory base: each subclass returns a new instance of its own kind.
 */
package GaldeTor;

/**
 * Information about a driver; createInstance makes another object of the same kind.
 */
abstract class DriverInfo {
	protected abstract DriverInfo createInstance();
}
