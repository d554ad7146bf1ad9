/*
 * Splits an option string at its first '=' into a trimmed name and an untrimmed value; with no '='
 * the option is a read request. The typed getters convert the value. isGet, getValue,
 * getBooleanValue and getIntValue only forward to their shorter counterparts.
 */
package GaldeTor;

/**
 * One access to a component option, parsed from "Name" (a getter) or "Name=Value" (a setter).
 * Names match without regard to case.
 */
public class OptionAccessor
{
  private final String name;
  private final String value;

  public OptionAccessor(String setting)
  {
    int equals = setting.indexOf('=');
    this.name = (equals < 0 ? setting : setting.substring(0, equals)).trim();
    // Everything after the first '=' is the value, so "A=b=c" gives "b=c", and "A=" is a setter
    // with an empty value.
    this.value = (equals < 0 ? null : setting.substring(equals + 1));
  }

  public String getName()
  {
    return name;
  }

  public boolean isNamed(String optionName)
  {
    return name.equalsIgnoreCase(optionName);
  }

  public boolean matches(String optionName)
  {
    return isNamed(optionName);
  }

  public boolean isGetter()
  {
    return value == null;
  }

  /**
   * Only for setters: on a getter the value is null and trim throws NullPointerException.
   */
  public String getString()
  {
    return value.trim();
  }

  // the value as given, spaces included
  public String getText()
  {
    return value;
  }

  public boolean getBoolean()
  {
    String text = getString();
    // Any other text, including "false", "0" or "on", counts as false.
    return text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes");
  }

  public int getInt() throws CalendarException
  {
    try
    {
      return Integer.parseInt(getString());
    }
    catch (NumberFormatException E)
    {
      // Error 203 quotes the untrimmed value, for example "Invalid value for Port: x".
      throw new CalendarException(203, "Invalid value for " + name + ": " + value);
    }
  }

  public boolean isGet()
  {
    return isGetter();
  }

  public String getValue()
  {
    return getString();
  }

  public boolean getBooleanValue()
  {
    return getBoolean();
  }

  public int getIntValue() throws CalendarException
  {
    return getInt();
  }
}
