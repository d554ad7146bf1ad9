/*
 * Common base for template and SQL functions: a subclass overrides the members of the form it
 * supports, and the defaults throw or return empty. SQL calls go through evaluate(Object[]), which
 * checks the argument count, turns each argument into text, calls evaluate(String[]) and converts
 * the text result to getResultType. A nameless, template-style function derives its result type
 * from the xs:type in its help text. FunctionRegistry uses accepts and overload to choose between
 * two built-ins that share a name.
 */
package GaldeTor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the functions called from templates and SQL. A function overrides the members of the
 * form it is called in; the others refuse.
 */
public abstract class FunctionBase implements UserFunction {
  private final String name;
  private final int resultType;
  private final int minArgs;
  private final int maxArgs;
  /**
   * Captures the word after xs:type=' or xs:type=" inside an output element: "<output name='r'
   * xs:type='int'>" yields "int".
   */
  private static final Pattern OUTPUT_TYPE = Pattern.compile("<output[^>]*xs:type=['\"](\\w+)");
  /** getResultType's answer, read from the help text once (each row's evaluate asks for it). */
  private Integer declaredType;

  /** The form called by a second built-in under the same name, when this one does not take the count. */
  FunctionBase overload;

  /** A function named after its class (DateAddFormatter is "dateadd"), taking any count of arguments. */
  protected FunctionBase() {
    this(null, java.sql.Types.VARCHAR, 0, -1);
  }

  /** A SQL function with its name, java.sql.Types result type and counts of arguments (max -1: any). */
  protected FunctionBase(String name, int resultType, int minArgs, int maxArgs) {
    this.name = name;
    this.resultType = resultType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public String getName() {
    return name != null ? name : ExceptionFormatter.nameOf(this);
  }

  /** The java.sql.Types code of the result: a SQL function's own, else the xs:type of the output its help text declares. */
  public int getResultType() {
    if (declaredType == null) {
      // Only nameless functions read their help; a named one matches against "" and finds nothing,
      // so it keeps resultType. Help without an output type also falls back to resultType, which
      // is VARCHAR under the no-argument constructor.
      Matcher m = OUTPUT_TYPE.matcher(name == null ? getHelp() : "");
      declaredType = m.find() ? MongoMetadataBase.toSqlType(MongoMetadataBase.typeCodeOf(m.group(1))) : resultType;
    }
    return declaredType;
  }

  /** True when the function takes this count of arguments. */
  public boolean accepts(int count) {
    // With minArgs 1 and maxArgs 2, counts 1 and 2 pass while 0 and 3 fail; maxArgs -1 lifts the
    // upper bound.
    return count >= minArgs && (maxArgs < 0 || count <= maxArgs);
  }

  /** Throws when the count of arguments is out of range. */
  protected void checkArguments(Object[] args) throws OpException {
    if (!accepts(args.length)) {
      // The {n} placeholders take the name, the bounds and the count; an open upper bound shows as
      // "any".
      throw ErrorFactory.create(getName(), "The function {0} takes {1} to {2} arguments; {3} given.",
          getName(), minArgs, maxArgs < 0 ? "any" : maxArgs, args.length);
    }
  }

  /** Evaluates the SQL call: by default the arguments as text, through evaluate(String[]), and the result as the result type. */
  public Object evaluate(Object[] args) throws Exception {
    checkArguments(args);
    String[] values = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      values[i] = ValueConverter.toText(args[i], null);
    }
    String result = evaluate(values);
    // A null text result stays null rather than being converted.
    return (result == null) ? null : ValueConverter.INSTANCE.convert(result, getResultType(), 0);
  }

  /** Evaluates a call on text arguments. */
  public String evaluate(String[] args) throws OpException {
    // evaluate(Object[]) calls this by default, so a function must override one of the two or
    // every call ends in this error.
    throw new OpException(getName(), "This function takes no text arguments.");
  }

  /** The help text of a SQL function; by default getInfo(). */
  public String getHelp() {
    return getInfo();
  }

  /** The help text of the function (an rsb:info element). */
  public String getInfo() {
    return "";
  }

  /** Formats a template attribute value. */
  public String format(String value, String[] args) throws DecodeException {
    throw new DecodeException(ExceptionFormatter.nameOf(this), "This function does not format values.");
  }
}
