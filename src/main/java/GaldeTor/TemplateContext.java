/*
 * Holds what the elements of one template run share: named items, the current item, where output
 * goes, and the line used in error messages. Items are created on first use by getOrCreateItem and
 * only read by findItem, which TemplateExpression uses to resolve [item.attr].
 */
package GaldeTor;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a template run: its items, the current item, the stream the output goes to, and
 * the line of the element being run.
 */
public class TemplateContext {
  /**
   * A LinkedHashMap keeps the items in the order they were first created.
   */
  private final Map<String, Item> items = new LinkedHashMap<String, Item>();
  /**
   * Separate from the named items, so no name passed to findItem can reach it.
   */
  private Item currentItem = new Item();
  private OutputStream templateStream;
  private int line;

  public TemplateContext(OutputStream out) {
    templateStream = out;
  }

  /** Starts the run of an element: its line is unknown until setLine. */
  public void beginElement() {
    // TemplateExpression shows 0 as the line in its errors until setLine is called.
    line = 0;
  }

  public void setLine(int line) {
    this.line = line;
  }

  public int getLine() {
    return line;
  }

  /** The named item; a new empty one is added if there is none. */
  public Item getOrCreateItem(String name) {
    Item item = items.get(name);
    if (item == null) {
      item = new Item();
      items.put(name, item);
    }
    return item;
  }

  /** The named item, or null if there is none. */
  public Item findItem(String name) {
    return items.get(name);
  }

  /** The item that attributes without an item name belong to. */
  public Item getCurrentItem() {
    return currentItem;
  }

  public OutputStream getTemplateStream() {
    return templateStream;
  }

  public void setTemplateStream(OutputStream out) {
    templateStream = out;
  }
}
