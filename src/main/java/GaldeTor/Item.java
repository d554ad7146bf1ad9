/*
 * Holds one row of attributes and a map of prefixes to URIs. Callers fill it with setAttribute and
 * addNamespace, read it through getters that return the live objects, and merge another item into
 * it with copyFrom.
 */
package GaldeTor;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of attributes in a template context (a row of a feed), with the namespaces its
 * prefixed attribute names use.
 */
public class Item {
  private final SchemaAttributes attributes = new SchemaAttributes();
  /**
   * LinkedHashMap keeps the declaration order. A second addNamespace for the same prefix replaces
   * the URI but keeps the prefix's first position.
   */
  private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

  public SchemaAttributes getAttributes() {
    return attributes;
  }

  public void setAttribute(String name, String value) {
    attributes.setAttribute(name, value);
  }

  /** Declares a namespace: prefix to URI. */
  public void addNamespace(String prefix, String uri) {
    namespaces.put(prefix, uri);
  }

  public Map<String, String> getNamespaces() {
    // The map itself is returned, not a copy, so changes made through it change this item.
    return namespaces;
  }

  /**
   * Copies the attributes and namespaces of another item into this one.
   *
   * @param overwrite whether a copied value replaces a value this item already has
   */
  public void copyFrom(Item other, boolean overwrite) {
    for (Enumeration<String> e = other.attributes.names(); e.hasMoreElements();) {
      String n = e.nextElement();
      // Without overwrite, a name is copied only when getAttribute gives null here, so values this
      // item already has are kept.
      if (overwrite || attributes.getAttribute(n) == null) {
        attributes.setAttribute(n, other.attributes.getAttribute(n));
      }
    }
    for (Map.Entry<String, String> ns : other.namespaces.entrySet()) {
      // Namespaces are checked by key, so without overwrite a prefix already declared keeps its
      // URI even if it is bound to null.
      if (overwrite || !namespaces.containsKey(ns.getKey())) {
        namespaces.put(ns.getKey(), ns.getValue());
      }
    }
  }
}
