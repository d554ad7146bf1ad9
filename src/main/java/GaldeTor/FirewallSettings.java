/*
 * Plain settings holder whose fields HttpComponent.open reads directly. There, type 1 becomes an
 * HTTP proxy and any other value SOCKS.
 */
package GaldeTor;

/**
 * A firewall (tunnel or SOCKS proxy) for an HttpComponent.
 */
public class FirewallSettings {
  boolean autoDetect;
  String host;
  int port;
  String user;
  String password;
  /** 1 tunnel, 2 SOCKS4, 3 SOCKS5. */
  int type;

  /** Uses the system's proxy for each URL; the other settings are then ignored. */
  public void setAutoDetect(boolean autoDetect) {
    this.autoDetect = autoDetect;
  }

  public void setHost(String host) {
    this.host = host;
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

  public void setType(int type) {
    this.type = type;
  }
}
