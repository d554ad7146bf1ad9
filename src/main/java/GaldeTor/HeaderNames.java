package GaldeTor;

/**
 * HTTP header names.
 */
public class HeaderNames {
  public static final String AUTHORIZATION = "Authorization";
  public static final String PROXY_AUTHORIZATION = "Proxy-Authorization";
}
