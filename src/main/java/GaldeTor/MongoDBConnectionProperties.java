/*
 * Connection-properties subclass whose two factory methods supply a MongoDataProvider and a
 * MongoConnection.
 */
package GaldeTor;

/**
 * The MongoDB driver's session: a MongoDataProvider on a MongoConnection.
 */
public class MongoDBConnectionProperties extends ConnectionProperties {

  public MongoDBConnectionProperties(String name) {
    super(name);
  }

  @Override
  protected AbstractDataProvider createProvider() {
    return new MongoDataProvider();
  }

  @Override
  protected DbConnection createConnection() {
    return new MongoConnection();
  }
}
