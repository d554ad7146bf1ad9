package GaldeTor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Collects the values of a JSON text at a JSONPath ($, .name, ['name'], [n], [*], .*). An array
 * found at the path gives its elements. Strings come unquoted, numbers and true/false as written,
 * null as null, an object or array among them as its Java text.
 */
public class JsonValueCollector {
  private final String text;
  private int pos;

  private JsonValueCollector(String text) {
    this.text = text;
  }

  /** args[0]: the JSON text (null: no values); args[1]: the path ("$" when absent or null). */
  public static Vector<String> collect(String[] args) throws OpException {
    Vector<String> values = new Vector<String>();
    if (args.length == 0 || args[0] == null) {
      return values;
    }
    JsonValueCollector parser = new JsonValueCollector(args[0]);
    Object root = parser.parseValue();
    parser.skipSpace();
    if (parser.pos < parser.text.length()) {
      throw parser.error();
    }
    String path = args.length > 1 && args[1] != null ? args[1].trim() : "$";
    for (Object node : select(root, path)) {
      if (node instanceof List) {
        for (Object item : (List<?>) node) {
          values.add(item == null ? null : item.toString());
        }
      } else {
        values.add(node == null ? null : node.toString());
      }
    }
    return values;
  }

  /** The nodes the path selects, from the root. */
  private static List<Object> select(Object root, String path) throws OpException {
    if (!path.startsWith("$")) {
      path = (path.startsWith("[") ? "$" : "$.") + path;
    }
    List<Object> nodes = new ArrayList<Object>();
    nodes.add(root);
    int i = 1;
    while (i < path.length()) {
      String key;
      boolean quoted = false;
      if (path.charAt(i) == '.') {
        int end = i + 1;
        while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
          end++;
        }
        key = path.substring(i + 1, end);
        i = end;
      } else if (path.charAt(i) == '[' && path.indexOf(']', i) > 0) {
        key = path.substring(i + 1, path.indexOf(']', i)).trim();
        i = path.indexOf(']', i) + 1;
        quoted = key.length() > 1 && (key.charAt(0) == '\'' || key.charAt(0) == '"');
        if (quoted) {
          key = key.substring(1, key.length() - 1);
        }
      } else {
        throw ErrorFactory.create("JsonValueCollector", "Invalid JSON path [{0}].", path);
      }
      List<Object> next = new ArrayList<Object>();
      for (Object node : nodes) {
        if (key.equals("*") && !quoted) {
          next.addAll(node instanceof Map ? ((Map<?, ?>) node).values() : node instanceof List ? (List<?>) node : new ArrayList<Object>());
        } else if (node instanceof Map && ((Map<?, ?>) node).containsKey(key)) {
          next.add(((Map<?, ?>) node).get(key));
        } else if (node instanceof List && !quoted && key.matches("\\d+") && Integer.parseInt(key) < ((List<?>) node).size()) {
          next.add(((List<?>) node).get(Integer.parseInt(key)));
        }
      }
      nodes = next;
    }
    return nodes;
  }

  private Object parseValue() throws OpException {
    skipSpace();
    if (next('{')) {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      skipSpace();
      if (next('}')) {
        return map;
      }
      do {
        skipSpace();
        if (!next('"')) {
          throw error();
        }
        String key = parseString();
        skipSpace();
        expect(':');
        map.put(key, parseValue());
        skipSpace();
      } while (next(','));
      expect('}');
      return map;
    }
    if (next('[')) {
      List<Object> list = new ArrayList<Object>();
      skipSpace();
      if (next(']')) {
        return list;
      }
      do {
        list.add(parseValue());
        skipSpace();
      } while (next(','));
      expect(']');
      return list;
    }
    if (next('"')) {
      return parseString();
    }
    int start = pos;
    while (pos < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(pos)) < 0) {
      pos++;
    }
    String word = text.substring(start, pos);
    if (word.equals("null")) {
      return null;
    }
    if (word.equals("true") || word.equals("false") || NumberParser.tryParse(word, new double[1])) {
      return word;
    }
    pos = start;
    throw error();
  }

  /** The rest of a string whose opening quote is read. */
  private String parseString() throws OpException {
    StringBuilder sb = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c == '"') {
        return sb.toString();
      }
      if (c == '\\' && pos < text.length()) {
        c = text.charAt(pos++);
        int at = "bfnrt".indexOf(c);
        if (at >= 0) {
          c = "\b\f\n\r\t".charAt(at);
        } else if (c == 'u') {
          if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
            throw error();
          }
          c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
          pos += 4;
        }
      }
      sb.append(c);
    }
    throw error();
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private boolean next(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) throws OpException {
    if (!next(c)) {
      throw error();
    }
  }

  private OpException error() {
    return ErrorFactory.create("JsonValueCollector", "The JSON text is not valid at position {0}.", pos);
  }
}
