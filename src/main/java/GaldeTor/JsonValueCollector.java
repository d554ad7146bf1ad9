/*
 * Evaluates a JSONPath against a JSON text and turns each match into a string. collect normalizes
 * the path, parses the text once with the shared strict provider, and reads the path with the
 * shared configuration. It then flattens list matches one level and converts each value with text.
 * Both static fields are shared by every call.
 */
package GaldeTor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

/**
 * Collects the values of a JSON text at a JSONPath, with json-path over a strict (RFC 4627)
 * json-smart parser. An array found at the path gives its elements. Strings come unquoted,
 * numbers and true/false as written, null as null, an object or array among them as JSON.
 */
public class JsonValueCollector {
  private static final JsonSmartJsonProvider PROVIDER = new JsonSmartJsonProvider(JSONParser.MODE_RFC4627);
  private static final Configuration CONFIG = Configuration.builder().jsonProvider(PROVIDER).build();

  /** args[0]: the JSON text (null: no values); args[1]: the path ("$" when absent or null). */
  public static Vector<String> collect(String[] args) throws OpException {
    Vector<String> values = new Vector<String>();
    if (args.length == 0 || args[0] == null) {
      return values;
    }
    String path = args.length > 1 && args[1] != null ? args[1].trim() : "$";
    // A path without a root gets one after trimming: "a.b" becomes "$.a.b" and "[0]" becomes
    // "$[0]".
    if (!path.startsWith("$")) {
      path = (path.startsWith("[") ? "$" : "$.") + path;
    }
    Object root;
    try {
      root = PROVIDER.parse(args[0]);
    } catch (InvalidJsonException ex) {
      // A text that ends too early is wrong at its end.
      ParseException cause = ex.getCause() instanceof ParseException ? (ParseException) ex.getCause() : null;
      // An unexpected end, or a cause of another type, reports the text length as the position.
      // For the text {"a": that position is 5.
      int at = cause == null || cause.getErrorType() == ParseException.ERROR_UNEXPECTED_EOF ? args[0].length() : cause.getPosition();
      throw ErrorFactory.create("JsonValueCollector", "The JSON text is not valid at position {0}.", at);
    }
    List<?> nodes;
    try {
      JsonPath compiled = JsonPath.compile(path);
      Object found = compiled.read(root, CONFIG);
      // A definite path reads a single value, which is wrapped in a list. An indefinite one
      // already returns a list of its matches.
      nodes = compiled.isDefinite() ? Collections.singletonList(found) : (List<?>) found;
    } catch (PathNotFoundException ex) {
      // A path that matches nothing in the document gives an empty Vector, not an error.
      return values;
    } catch (InvalidPathException ex) {
      throw ErrorFactory.create("JsonValueCollector", "Invalid JSON path [{0}].", path);
    }
    for (Object node : nodes) {
      // Flattening goes one level only: [[1,2],3] read at "$" gives "[1,2]" and "3".
      if (node instanceof List) {
        for (Object item : (List<?>) node) {
          values.add(text(item));
        }
      } else {
        values.add(text(node));
      }
    }
    return values;
  }

  private static String text(Object value) {
    // Map and List are json-smart's object and array types, which toJson writes back as JSON.
    // Every other value uses toString.
    return value == null ? null : value instanceof Map || value instanceof List ? PROVIDER.toJson(value) : value.toString();
  }
}
