/*
 * Single-method lookup that maps a category and message to display text.
 */
package GaldeTor;

/**
 * Gives the display text of a message in a category.
 */
public interface MessageTranslator {
  String translate(String category, String message);
}
