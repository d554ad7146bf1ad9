package GaldeTor;

/**
 * Base of the functions called from templates and SQL. A function overrides the members of the
 * form it is called in; the others refuse.
 */
public abstract class FunctionBase {

  /** The help text of the function (an rsb:info element). */
  public String getInfo() {
    return "";
  }

  /** Formats a template attribute value. */
  public String format(String value, String[] args) throws DecodeException {
    throw new DecodeException(ExceptionFormatter.nameOf(this), "This function does not format values.");
  }
}
