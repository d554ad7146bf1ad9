/*
 * Gathers string pieces in order and returns them joined as one line of text.
 */
package GaldeTor;

/**
 * Collects the parts of one transcript line.
 */
class DebugLog
{
  private final StringBuilder text = new StringBuilder();

  void add(String part)
  {
    text.append(part);
  }

  String toText()
  {
    return text.toString();
  }
}
