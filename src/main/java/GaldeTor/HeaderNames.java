/*
 * Shared constant for the Authorization header name.
 */
package GaldeTor;

/**
 * HTTP header names.
 */
public class HeaderNames {
  public static final String AUTHORIZATION = "Authorization";
}
