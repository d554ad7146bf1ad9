package GaldeTor;

import java.util.Hashtable;

/**
 * Connection-string parsing.
 */
public class SchemaBuilder {

  /**
   * Parses "key=value;key='value;with;semicolons';..." into a table. A value may be quoted with '
   * or " (a doubled quote inside stands for one); keys and unquoted values are trimmed; empty
   * pairs are skipped. A pair without '=' is an error.
   */
  public static Hashtable<String, String> parse(String text) throws OpException {
    Hashtable<String, String> props = new Hashtable<String, String>();
    if (text == null) {
      return props;
    }
    int i = 0;
    int n = text.length();
    while (i < n) {
      int eq = text.indexOf('=', i);
      int semi = text.indexOf(';', i);
      if (semi >= 0 && (eq < 0 || semi < eq)) {
        if (text.substring(i, semi).trim().length() > 0) {
          throw new OpException("SchemaBuilder", "Invalid connection string: '" + text.substring(i, semi).trim() + "' has no value.");
        }
        i = semi + 1;
        continue;
      }
      if (eq < 0) {
        if (text.substring(i).trim().length() > 0) {
          throw new OpException("SchemaBuilder", "Invalid connection string: '" + text.substring(i).trim() + "' has no value.");
        }
        break;
      }
      String key = text.substring(i, eq).trim();
      i = eq + 1;
      while (i < n && text.charAt(i) == ' ') {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
        char q = text.charAt(i++);
        while (true) {
          if (i >= n) {
            throw new OpException("SchemaBuilder", "Invalid connection string: unclosed quote in the value of '" + key + "'.");
          }
          char c = text.charAt(i++);
          if (c == q) {
            if (i < n && text.charAt(i) == q) {
              value.append(q);
              i++;
              continue;
            }
            break;
          }
          value.append(c);
        }
        int end = text.indexOf(';', i);
        i = end < 0 ? n : end + 1;
      } else {
        int end = text.indexOf(';', i);
        value.append(text, i, end < 0 ? n : end);
        i = end < 0 ? n : end + 1;
      }
      if (key.length() > 0) {
        props.put(key, value.toString().trim());
      }
    }
    return props;
  }
}
