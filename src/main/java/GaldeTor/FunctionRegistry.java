/*
 * Keeps one process-wide map from upper-cased names to functions. The static block fills in the
 * built-ins before any lookup, and register adds or replaces program functions. call finds a
 * function, swaps in a built-in's overload when the count does not fit, evaluates it and turns
 * DateTimeValue results into Timestamps.
 */
package GaldeTor;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The functions added to the SQL engine, by upper-case name. A later registration under the same
 * name replaces the earlier one.
 */
public class FunctionRegistry {
  /**
   * A ConcurrentHashMap lets register, find and call run from several threads on this one static
   * map without locking.
   */
  private static final Map<String, UserFunction> functions = new ConcurrentHashMap<String, UserFunction>();

  static {
    builtIn(new DateAddFunction());
    builtIn(new DateAddFormatter());
    builtIn(new JsonMaxFunction());
    builtIn(new PiFunction());
    builtIn(new PowerFunction());
    builtIn(new PatIndexFormatter());
    builtIn(new QuoteNameFormatter());
  }

  /** Adds a built-in; a second one under a name takes the calls whose count the first does not accept. */
  private static void builtIn(FunctionBase function) {
    // putIfAbsent keeps the first built-in under a name, and a later one becomes its overload; a
    // third would replace that overload.
    UserFunction first = functions.putIfAbsent(function.getName().toUpperCase(), function);
    if (first != null) {
      ((FunctionBase) first).overload = function;
    }
  }

  public static void register(UserFunction function) throws Exception {
    String name = function.getName();
    // Names must look like identifiers, such as my_func2; "2x" or "a-b" are refused.
    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw new OpException("FunctionRegistry", "Invalid function name: [" + name + "].");
    }
    // Replaces any earlier entry, built-ins included, and with it a built-in's overload.
    functions.put(name.toUpperCase(), function);
  }

  /** The function registered under the name (any case), or null. */
  public static UserFunction find(String name) {
    // Throws NullPointerException for a null name.
    return functions.get(name.toUpperCase());
  }

  /**
   * Calls the function registered under the name with the argument values; a date comes back as a
   * java.sql.Timestamp. Throws for an unknown name or a count of arguments the function does not take.
   */
  public static Object call(String name, Object[] args) throws Exception {
    UserFunction function = find(name);
    if (function == null) {
      throw new OpException("FunctionRegistry", "Unknown function: [" + name + "].");
    }
    // The overload is used only when the registered function rejects the count; the overload's own
    // count is not checked here, so its evaluate decides.
    if (function instanceof FunctionBase && !((FunctionBase) function).accepts(args.length)
        && ((FunctionBase) function).overload != null) {
      function = ((FunctionBase) function).overload;
    }
    Object result = function.evaluate(args);
    return result instanceof DateTimeValue ? Timestamp.valueOf(((DateTimeValue) result).getValue()) : result;
  }
}
