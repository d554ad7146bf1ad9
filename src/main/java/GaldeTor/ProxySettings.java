/*
 * Holds HTTP proxy settings on top of FirewallSettings, defaulting to port 80 and firewall type 1,
 * with the auth scheme and SSL mode kept as plain codes.
 */
package GaldeTor;

/**
 * An HTTP proxy for an HttpComponent: a firewall of the tunnel type, port 80 unless set.
 */
public class ProxySettings extends FirewallSettings {
  /** 0 basic, 1 digest, 3 none, 4 NTLM. */
  int authScheme;
  /** 0 auto, 1 always, 2 never, 3 tunnel. */
  int sslMode;

  public ProxySettings() {
    port = 80;
    type = 1;
  }

  public void setAuthScheme(int authScheme) {
    this.authScheme = authScheme;
  }

  public void setSslMode(int sslMode) {
    this.sslMode = sslMode;
  }
}
