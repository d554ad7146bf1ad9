/*
 * Parses an XML string once into a tree of Nodes, and keeps the source text so an element's inner
 * markup can be cut back out by offsets. parse builds the tree with a stack of open elements and
 * then sets the current element to the root. setPath moves the current element, and the getters
 * read name, text, attributes, children and inner XML from it. parse must therefore succeed before
 * any getter is called, and a failed setPath leaves the current element unchanged.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A lenient XML reader that keeps the document as a tree and selects elements by path: "/" is
 * the root element, "/A/B" the first child named B of A (names compare without their prefix),
 * "/A/[n]" the n-th child element of A (from 1). Attribute values may be unquoted, as in the
 * XML that PropertyWriter makes of iCalendar text ("&lt;ATTENDEE CN=John Doe&gt;").
 */
public class PropertyList {
  /**
   * Matches white space followed by an attribute name and '=', which marks where an unquoted value
   * ends; in "CN=John Doe ROLE=X" the value of CN stops before " ROLE=".
   */
  private static final Pattern NEXT_ATTRIBUTE = Pattern.compile("\\s+[\\w.:-]+=");
  private boolean ignoreWhitespace;
  private boolean buildDom = true;
  /**
   * The first top-level element seen; later top-level elements are parsed but attached nowhere.
   */
  private Node root;
  /**
   * The element every getter reads; each parse resets it to the root.
   */
  private Node current;
  /**
   * The last parsed text; the innerStart and innerEnd of every Node index into it.
   */
  private String source = "";

  /** An element: name, attributes, text, children and where its content lies in the source. */
  private static class Node {
    String name;
    List<String[]> attributes = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    List<Node> children = new ArrayList<>();
    /**
     * Offsets into source: innerStart is just after the start tag, and innerEnd is the '<' of the
     * matching end tag; the two stay equal for an empty element or one never closed.
     */
    int innerStart;
    int innerEnd;
  }

  /** The arguments (events receiver, owner) are not used by the reader. */
  public PropertyList(Object sink, Object parent) {
  }

  /** Drops text nodes that hold only white space. */
  public void setIgnoreWhitespace(boolean ignoreWhitespace) {
    this.ignoreWhitespace = ignoreWhitespace;
  }

  /** The tree is always built; kept for the callers. */
  public void setBuildDom(boolean buildDom) {
    this.buildDom = buildDom;
  }

  /**
   * Finds each '<', gives the text before it to the innermost open element, then branches on what
   * follows: CDATA, comment, declaration, end tag or start tag. A missing terminator makes that
   * construct run to the end of the text.
   */
  public void parse(String xml) throws CalendarException {
    source = xml;
    // Clearing root lets readStartTag take the first element of this text as the new root.
    root = null;
    // Stack of elements whose end tag has not been seen; text and children go to its last entry.
    List<Node> open = new ArrayList<>();
    int i = 0;
    int n = xml.length();
    while (i < n) {
      int lt = xml.indexOf('<', i);
      if (lt < 0) {
        lt = n;
      }
      // Text outside any open element, before the root or after it closes, is dropped.
      if (lt > i && !open.isEmpty()) {
        addText(open.get(open.size() - 1), decode(xml.substring(i, lt)));
      }
      if (lt >= n) {
        break;
      }
      if (xml.startsWith("<![CDATA[", lt)) {
        int end = xml.indexOf("]]>", lt);
        end = end < 0 ? n : end;
        if (!open.isEmpty()) {
          // CDATA text is added without entity decoding; 9 is the length of "<![CDATA[".
          addText(open.get(open.size() - 1), xml.substring(lt + 9, end));
        }
        // Math.min keeps i at n when the CDATA has no "]]>", since end is then n and end + 3 would
        // pass the end.
        i = Math.min(n, end + 3);
      } else if (xml.startsWith("<!--", lt)) {
        int end = xml.indexOf("-->", lt);
        i = end < 0 ? n : end + 3;
      } else if (xml.startsWith("<?", lt) || xml.startsWith("<!", lt)) {
        int end = xml.indexOf('>', lt);
        i = end < 0 ? n : end + 1;
      } else if (xml.startsWith("</", lt)) {
        int end = xml.indexOf('>', lt);
        end = end < 0 ? n : end;
        // The end tag's name is compared exactly, prefix and case included, unlike the path lookup
        // in find.
        String name = xml.substring(lt + 2, end).trim();
        // Closes the nearest open element of that name and any left open inside it.
        for (int k = open.size() - 1; k >= 0; k--) {
          if (open.get(k).name.equals(name)) {
            // innerEnd points at the end tag's '<', so getInnerXml leaves the tag itself out.
            open.get(k).innerEnd = lt;
            while (open.size() > k) {
              open.remove(open.size() - 1);
            }
            break;
          }
        }
        // When no open element has this name, the loop changes nothing, so a stray end tag is
        // skipped.
        i = end + 1;
      } else {
        i = readStartTag(xml, lt + 1, open);
      }
    }
    // Input with no start tag at all, such as plain text, fails with code 700.
    if (root == null) {
      throw new CalendarException(700, "No XML element found.");
    }
    current = root;
  }

  /** Reads "name attr=value ...>" or ".../>"; returns the index after the tag. */
  private int readStartTag(String xml, int i, List<Node> open) {
    int n = xml.length();
    Node node = new Node();
    int start = i;
    // The name runs up to white space, '>' or '/', so "<br/>" gives the name "br".
    while (i < n && !Character.isWhitespace(xml.charAt(i)) && xml.charAt(i) != '>' && xml.charAt(i) != '/') {
      i++;
    }
    node.name = xml.substring(start, i);
    // Each pass reads one attribute or skips one white-space character.
    while (i < n && xml.charAt(i) != '>' && !xml.startsWith("/>", i)) {
      if (Character.isWhitespace(xml.charAt(i))) {
        i++;
        continue;
      }
      // eq may lie beyond the current token; comparing it with stop tells a name=value pair from a
      // bare word.
      int eq = xml.indexOf('=', i);
      int stop = indexOfAny(xml, i, " \t\r\n>");
      if (eq < 0 || eq > stop) {
        // A bare word with no '=' before the next space or '>' becomes an attribute whose value is
        // "", as in "<input checked>".
        node.attributes.add(new String[] {xml.substring(i, stop), ""});
        i = stop;
        continue;
      }
      String name = xml.substring(i, eq).trim();
      i = eq + 1;
      String value;
      if (i < n && (xml.charAt(i) == '"' || xml.charAt(i) == '\'')) {
        // The closing quote must match the opening one, so a single-quoted value may contain '"';
        // a missing closing quote runs to the end of the text.
        int end = xml.indexOf(xml.charAt(i), i + 1);
        end = end < 0 ? n : end;
        value = xml.substring(i + 1, end);
        i = Math.min(n, end + 1);
      } else {
        // Unquoted: up to '>' or to the space before the next "name=".
        int end = i;
        // region(end, n) with lookingAt tests the pattern only at position end; spaces before '>'
        // stay in the value, so "CN=John Doe >" gives "John Doe ".
        while (end < n && xml.charAt(end) != '>' && !xml.startsWith("/>", end)
            && !NEXT_ATTRIBUTE.matcher(xml).region(end, n).lookingAt()) {
          end++;
        }
        value = xml.substring(i, end);
        i = end;
      }
      // Quoted and unquoted values both have their entities decoded; duplicate names are all kept,
      // and getAttribute returns the first.
      node.attributes.add(new String[] {name, decode(value)});
    }
    // "/>" closes the element at once, so it has no content and is never pushed as open.
    boolean empty = xml.startsWith("/>", i);
    // Math.min covers a tag that is cut off at the end of the text.
    i = Math.min(n, i + (empty ? 2 : 1));
    node.innerStart = i;
    node.innerEnd = i;
    if (open.isEmpty()) {
      if (root == null) {
        root = node;
      }
    } else {
      open.get(open.size() - 1).children.add(node);
    }
    // A top-level element after the root is neither attached nor opened, so its text and child
    // elements are dropped as well.
    if (!empty && (root == node || !open.isEmpty())) {
      open.add(node);
    }
    return i;
  }

  /**
   * Returns the index of the first of chars at or after from, or s.length() when none occurs, so
   * callers can use the result directly as a substring end.
   */
  private static int indexOfAny(String s, int from, String chars) {
    for (int i = from; i < s.length(); i++) {
      if (chars.indexOf(s.charAt(i)) >= 0) {
        return i;
      }
    }
    return s.length();
  }

  private void addText(Node node, String text) {
    // With ignoreWhitespace set, only a chunk made entirely of white space is dropped; chunks that
    // contain other text keep their spaces.
    if (!ignoreWhitespace || text.trim().length() > 0) {
      node.text.append(text);
    }
  }

  /** Replaces the predefined and numeric entities. */
  private static String decode(String s) {
    // Text without '&' is returned as it is.
    if (s.indexOf('&') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      // semi is the next ';' anywhere after i; in "a & b;" the entity tried is " b", which matches
      // nothing, so '&' is kept as text.
      int semi = s.indexOf(';', i);
      if (s.charAt(i) != '&' || semi < 0) {
        sb.append(s.charAt(i));
        continue;
      }
      String e = s.substring(i + 1, semi);
      if (e.equals("lt")) {
        sb.append('<');
      } else if (e.equals("gt")) {
        sb.append('>');
      } else if (e.equals("amp")) {
        sb.append('&');
      } else if (e.equals("quot")) {
        sb.append('"');
      } else if (e.equals("apos")) {
        sb.append('\'');
      } else if (e.matches("#[0-9]+|#[xX][0-9a-fA-F]+")) {
        // A numeric reference may be decimal or hex: "&#65;" and "&#x41;" both give 'A'.
        sb.appendCodePoint(e.charAt(1) == 'x' || e.charAt(1) == 'X'
            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)));
      } else {
        sb.append('&');
        continue;
      }
      // Jumps to the ';' so that the loop's i++ resumes after the entity.
      i = semi;
    }
    return sb.toString();
  }

  /** The element at the path, or null. */
  private Node find(String path) {
    // Walks the path one step at a time from root; once a step fails, node is null and every later
    // step is skipped, so the result is null.
    Node node = root;
    // "/A/B" splits with a leading "", which the loop skips; "/" yields no steps at all, so the
    // result is root.
    String[] steps = path.split("/");
    // The first name step names the root element itself.
    boolean atRoot = true;
    for (String step : steps) {
      if (step.length() == 0 || node == null) {
        continue;
      }
      if (step.startsWith("[") && step.endsWith("]")) {
        // "[n]" counts child elements from 1: "/A/[2]" is A's second child, and 0 or a number past
        // the last child gives null.
        int index = Integer.parseInt(step.substring(1, step.length() - 1));
        node = index >= 1 && index <= node.children.size() ? node.children.get(index - 1) : null;
      } else if (atRoot) {
        // Names compare case-insensitively and without prefix, so the step "x:Root" matches an
        // element named "ROOT".
        node = localName(node.name).equalsIgnoreCase(localName(step)) ? node : null;
      } else {
        Node found = null;
        // Only the first child with the name is taken; a later sibling with the same name can be
        // reached only by an index step.
        for (Node child : node.children) {
          if (localName(child.name).equalsIgnoreCase(localName(step))) {
            found = child;
            break;
          }
        }
        node = found;
      }
      // Cleared after any non-empty step, so an index step such as "/[1]" applies to root's
      // children, and the next name step searches children.
      atRoot = false;
    }
    return node;
  }

  /**
   * Without ':' indexOf gives -1 and the whole name is kept; "a:b" gives "b".
   */
  private static String localName(String name) {
    return name.substring(name.indexOf(':') + 1);
  }

  public boolean hasPath(String path) {
    // False until a parse has found a root.
    return root != null && find(path) != null;
  }

  /** Makes the element at the path the current one. */
  public void setPath(String path) throws CalendarException {
    Node node = root == null ? null : find(path);
    if (node == null) {
      throw new CalendarException(700, "No element at " + path + ".");
    }
    current = node;
  }

  /** The current element's name as written, prefix included. */
  public String getElementName() {
    return current.name;
  }

  public int getChildCount() {
    return current.children.size();
  }

  /** The current element's own text, entities replaced. */
  public String getText() {
    return current.text.toString();
  }

  /** The value of an attribute of the current element (any case), "" if it has none. */
  public String getAttribute(String name) {
    // The first matching attribute wins; a missing attribute and an empty value both give "".
    for (String[] a : current.attributes) {
      if (a[0].equalsIgnoreCase(name)) {
        return a[1];
      }
    }
    return "";
  }

  /** The attributes as iCalendar parameters: ";NAME=value" each. */
  String getParameters() {
    StringBuilder sb = new StringBuilder();
    for (String[] a : current.attributes) {
      // Values are appended as decoded and without quoting: "<ATTENDEE CN=John Doe>" gives
      // ";CN=John Doe".
      sb.append(';').append(a[0]).append('=').append(a[1]);
    }
    return sb.toString();
  }

  /** The source text between the current element's tags. */
  public String getInnerXml() {
    // For an element never closed, innerEnd stays at innerStart and the result is ""; for
    // "<a>x<b/></a>" at a, the result is "x<b/>".
    return source.substring(current.innerStart, Math.max(current.innerStart, current.innerEnd));
  }
}
