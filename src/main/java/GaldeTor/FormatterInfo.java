package GaldeTor;

/**
 * A formatter or function that describes itself with an rsb:info help text.
 */
public interface FormatterInfo {

  /** The help text: an rsb:info element with the title, description and output. */
  String getInfo();
}
