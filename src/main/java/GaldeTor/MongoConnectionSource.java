/*
 * Contract for finding a MongoConnection by name and adding new connections.
 */
package GaldeTor;

public interface MongoConnectionSource {
  MongoConnection findConnection(String name) throws Exception;

  void addConnection(MongoConnection mongoConn) throws DecodeException;
}
