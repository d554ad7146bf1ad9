package GaldeTor;

/**
 * The server's version as the handshake reports it: the version text of buildinfo and the
 * maxWireVersion of isMaster, which is the level features are compared by.
 */
public class ServerVersion {
  /** listCollections came with MongoDB 3.0, wire version 3. */
  public static final ServerVersion LIST_COLLECTIONS = new ServerVersion("3.0", 3);

  public final String name;
  public final int level;

  public ServerVersion(String name, int level) {
    this.name = name;
    this.level = level;
  }
}
