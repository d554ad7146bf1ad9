/*
 * Stateless helpers for feed requests: query strings, lenient integers and URL lookup keys.
 */
package GaldeTor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Static helpers of the feed side.
 */
public class FeedUtils {

  /** The request's parameters, form-encoded (name=value&amp;...). */
  public static String getQueryParams(RequestInfo ri) {
    StringBuilder sb = new StringBuilder();
    // Parameters come out in the map's iteration order, and URLEncoder writes a space as '+', so
    // "a b" becomes "a+b".
    for (Map.Entry<String, String> p : ri.parameters.entrySet()) {
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  /** The number in the text, or 0 if it is not one. */
  public static int parseInt(String s) {
    try {
      // " 42 " gives 42, but "4.2" is not an integer and gives 0.
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The URL as a lookup key: trimmed, lower case, without a trailing '/'. */
  public static String normalizeUrl(String url) {
    // Only one trailing slash is removed: "Feed//" becomes "feed/".
    String s = url.trim().toLowerCase();
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }
}
