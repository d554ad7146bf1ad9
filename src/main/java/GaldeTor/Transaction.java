package GaldeTor;

/**
 * A transaction of a data provider (MongoDB's provider offers none).
 */
public interface Transaction {
}
