package GaldeTor;

/**
 * An HTTP proxy for an HttpComponent.
 */
public class ProxySettings {
  boolean autoDetect;
  String server;
  int port = 80;
  String user;
  String password;
  /** 0 basic, 1 digest, 3 none, 4 NTLM. */
  int authScheme;
  /** 0 auto, 1 always, 2 never, 3 tunnel. */
  int sslMode;

  /** Uses the system's proxy for each URL; the other settings are then ignored. */
  public void setAutoDetect(boolean autoDetect) {
    this.autoDetect = autoDetect;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = authScheme;
  }

  public void setSslMode(int sslMode) {
    this.sslMode = sslMode;
  }
}
