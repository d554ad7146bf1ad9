package GaldeTor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inputs of a feed request.
 */
public class RequestInfo {
  /** Query parameters by name, in order. */
  public final Map<String, String> parameters = new LinkedHashMap<String, String>();
}
