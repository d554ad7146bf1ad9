package GaldeTor;

/**
 * Settings of a connection. The proxy fields (autoDetect ... proxyType) are the connection-wide
 * HTTP proxy or firewall that remote feeds go through.
 */
public class ConnectionSettings {
  public String autoDetect;
  public String host;
  public String user;
  public String password;
  public String port;
  public String authScheme;
  public String sslMode;
  /** "http" (or null) for an HTTP proxy; "tunnel", "socks4" or "socks5" for a firewall. */
  public String proxyType;
}
