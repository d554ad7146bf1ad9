/*
 * Overrides for one remote feed fetch: credentials, method, headers, limits and proxy.
 */
package GaldeTor;

/**
 * Settings for fetching one remote feed URL. Null strings and -1 numbers leave the component's
 * own setting.
 */
public class RemoteFeedConfig {
  /** Sent as the Authorization header. */
  public String authToken;
  public String user;
  public String password;
  public String httpMethod;
  /** More request headers, "Name: value" lines. */
  public String headers;
  public int timeout = -1;
  public int maxRedirects = -1;
  public String proxyServer;
  /**
   * Starts at 80, unlike timeout and maxRedirects, which start at -1.
   */
  public int proxyPort = 80;
  public String proxyUser;
  public String proxyPassword;
  /** 0 basic, 1 digest, 4 NTLM; -1 sends no credentials. */
  public int proxyAuthScheme = -1;
  public int proxySslMode;
}
