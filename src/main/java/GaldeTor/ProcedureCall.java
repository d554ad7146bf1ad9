/*
 * Parses a procedure call into a name and ordered arguments, maps the arguments to an op's inputs
 * and outputs, and runs the op. parse records each argument's name and value; the name is null in
 * call syntax, and the value is null for a ? mark. getOp finds the op by title, and items reads
 * its inputs and outputs from describe(). getParameters describes the marks for JDBC. execute
 * binds the marks, checks required inputs, runs the op, turns its pushed rows into a table and
 * writes output values back into the parameter list.
 */
package GaldeTor;

import java.sql.ParameterMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call of a stored procedure, "EXECUTE Name Input = value, ..." or "{call Name(value, ...)}",
 * where a value is a ? mark or a literal. The procedures are ops (OpDescriptor); their inputs and
 * outputs are read from their describe() text.
 */
public class ProcedureCall {
  /**
   * Accepts exec or execute and a name of word characters and dots. Everything after the name is
   * the argument list, less one trailing semicolon.
   */
  private static final Pattern EXECUTE = Pattern.compile("(?is)\\s*exec(?:ute)?\\s+([\\w.]+)\\s*(.*?)\\s*;?\\s*");
  /**
   * The parentheses are optional, so "{call P}" has no arguments.
   */
  private static final Pattern CALL = Pattern.compile("(?is)\\s*\\{\\s*call\\s+([\\w.]+)\\s*(?:\\((.*)\\))?\\s*\\}\\s*");
  /**
   * Group 3 keeps the rest of the tag's attributes as raw text, which execute searches for
   * required="true".
   */
  private static final Pattern ITEM = Pattern.compile("(?is)<(input|output)\\s+name=\"([^\"]*)\"([^>]*)>");

  private final String name;
  private final List<String> names = new ArrayList<String>();
  private final List<String> values = new ArrayList<String>();

  private ProcedureCall(String name) {
    this.name = name;
  }

  /**
   * The call the text makes, or null when it is no procedure call.
   */
  public static ProcedureCall parse(String text) {
    Matcher m = EXECUTE.matcher(text);
    // EXECUTE is tried first. named records which syntax matched and decides whether each argument
    // must be written Name = value.
    boolean named = m.matches();
    if (!named && !(m = CALL.matcher(text)).matches()) {
      return null;
    }
    ProcedureCall call = new ProcedureCall(m.group(1));
    String args = m.group(2) == null ? "" : m.group(2).trim();
    // Splits only on commas followed by an even number of quotes, that is, outside quoted
    // literals: "a = 'x,y', b = ?" gives two arguments.
    for (String arg : args.length() == 0 ? new String[0] : args.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
      int eq = arg.indexOf('=');
      // In EXECUTE form, an argument is rejected if it has no '=' or if its first quote comes
      // before the '=', because that '=' would sit inside a literal.
      if (named && (eq < 0 || arg.indexOf('\'') >= 0 && arg.indexOf('\'') < eq)) {
        throw new OpException("ProcedureCall", "An EXECUTE input is written Name = value: " + arg.trim() + ".");
      }
      // One leading @ or [ and one trailing ] are stripped, so @Table and [Table] both name Table.
      // Call syntax stores null, meaning the argument is positional.
      call.names.add(named ? arg.substring(0, eq).trim().replaceAll("^@|^\\[|\\]$", "") : null);
      String value = (named ? arg.substring(eq + 1) : arg).trim();
      // A quoted literal loses its outer quotes, and doubled quotes collapse to one: 'it''s'
      // becomes it's.
      if (value.startsWith("'") && value.endsWith("'") && value.length() > 1) {
        value = value.substring(1, value.length() - 1).replace("''", "'");
      }
      // null marks a ? placeholder. names and values stay aligned by argument index.
      call.values.add(value.equals("?") ? null : value);
    }
    return call;
  }

  /**
   * The op of the procedure; an unknown name is an error.
   */
  public OpDescriptor getOp() throws OpException {
    // Matches the title ignoring case. procedures() builds new ops on every call, so each lookup
    // returns a new instance.
    for (OpDescriptor op : procedures()) {
      if (name.equalsIgnoreCase(info(op, "title"))) {
        return op;
      }
    }
    throw new OpException("ProcedureCall", "The procedure " + name + " does not exist.");
  }

  /**
   * The procedures the driver serves, each named by the title of its describe() text.
   */
  public static OpDescriptor[] procedures() {
    return new OpDescriptor[] { new CreateSchemaOp() };
  }

  /**
   * An attribute (such as title or desc) of the rsb:info element of the op's describe() text, or null.
   */
  public static String info(OpDescriptor op, String attribute) {
    // Only the first rsb:info element counts. Requiring whitespace before the attribute stops
    // title from matching inside a longer attribute name.
    Matcher m = Pattern.compile("<rsb:info[^>]*?\\s" + attribute + "=\"([^\"]*)\"").matcher(op.describe());
    return m.find() ? m.group(1) : null;
  }

  private List<String[]> items(String kind) throws OpException {
    return items(getOp(), kind);
  }

  /**
   * The inputs (kind "input") or outputs ("output") of the op, each as {name, attributes}.
   */
  public static List<String[]> items(OpDescriptor op, String kind) {
    List<String[]> items = new ArrayList<String[]>();
    Matcher m = ITEM.matcher(op.describe());
    // Inputs and outputs come back in the order they appear in describe().
    while (m.find()) {
      if (m.group(1).equalsIgnoreCase(kind)) {
        items.add(new String[] { m.group(2), m.group(3) });
      }
    }
    return items;
  }

  /**
   * The op input each argument of the call sets: the one at its position, or the one it names (an
   * input the op does not describe, such as an attribute of CreateSchema, is passed as named).
   */
  private String inputOf(int arg) throws OpException {
    List<String[]> inputs = items("input");
    for (int i = 0; i < inputs.size(); i++) {
      // Positional arguments count every argument, literals included: the third argument sets the
      // third input.
      if (names.get(arg) == null ? i == arg : inputs.get(i)[0].equalsIgnoreCase(names.get(arg))) {
        return inputs.get(i)[0];
      }
    }
    if (names.get(arg) == null) {
      throw new OpException("ProcedureCall", "The procedure " + name + " has no input at position " + (arg + 1) + ".");
    }
    // A named argument that the op does not describe is still passed under the name given.
    return names.get(arg);
  }

  /**
   * The op output an argument receives: the one it names, or the one at its position after the
   * inputs; null for an input.
   */
  private String outputOf(int arg) throws OpException {
    List<String[]> outputs = items("output");
    int inputs = items("input").size();
    for (int i = 0; i < outputs.size(); i++) {
      // Positional outputs follow the inputs. With two inputs and one output, argument 2 receives
      // output 0, and arguments 0 and 1 give null.
      if (names.get(arg) == null ? i == arg - inputs : outputs.get(i)[0].equalsIgnoreCase(names.get(arg))) {
        return outputs.get(i)[0];
      }
    }
    return null;
  }

  /**
   * The ? marks of the call, as text (VARCHAR): the op input each one sets (in), or the output it
   * receives (out).
   */
  public ProcedureParameterList getParameters() throws OpException {
    ProcedureParameterList list = new ProcedureParameterList();
    for (int i = 0; i < values.size(); i++) {
      // Literals get no entry. Marks are listed in the order they appear in the text, and all are
      // typed VARCHAR.
      if (values.get(i) == null) {
        String output = outputOf(i);
        list.add(output != null ? output : inputOf(i), output != null ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeIn, Types.VARCHAR);
      }
    }
    return list;
  }

  /**
   * Runs the op with the call's inputs on the connection; its outputs become the columns, one row
   * for each push. The parameter of a mark that receives an output is given its first value.
   */
  public ResultTable execute(List<QueryParameter> params, DbConnection connection) throws Exception {
    OpDescriptor op = getOp();
    SchemaAttributes inputs = new SchemaAttributes();
    // mark counts only ? marks and indexes params, while i indexes all arguments.
    int mark = 0;
    Map<Integer, String> receivers = new HashMap<Integer, String>();
    for (int i = 0; i < values.size(); i++) {
      String value = values.get(i);
      if (value == null) {
        // Every mark needs a bound value, output marks included. A call with no marks may pass
        // null params.
        if (params == null || mark >= params.size()) {
          throw new OpException("ProcedureCall", "No value is bound to parameter " + (mark + 1) + ".");
        }
        String output = outputOf(i);
        if (output != null) {
          // An output mark sets no input. Its slot is remembered for the write-back after the run.
          receivers.put(mark++, output);
          continue;
        }
        // Bound values reach the op as text.
        value = ValueConverter.toText(params.get(mark++).getValue(), null);
      }
      inputs.setAttribute(inputOf(i), value);
    }
    for (String[] input : items("input")) {
      // Only inputs the op describes are checked. A required input passes whether it was set by a
      // literal or by a bound value.
      if (input[1].toLowerCase(Locale.ROOT).contains("required=\"true\"") && inputs.getAttribute(input[0]) == null) {
        throw new OpException("ProcedureCall", "The procedure " + name + " needs the input " + input[0] + ".");
      }
    }
    OpContext context = new OpContext(inputs);
    context.setObject("connection", connection);
    op.execute(context);
    List<String[]> outputs = items("output");
    ColumnSchema[] columns = new ColumnSchema[outputs.size()];
    for (int i = 0; i < columns.length; i++) {
      // Every output becomes a VARCHAR column, in describe() order.
      columns[i] = new ColumnSchema(outputs.get(i)[0], Types.VARCHAR, 0);
    }
    List<Object[]> rows = new ArrayList<Object[]>();
    for (SchemaAttributes out : context.getRows()) {
      Object[] row = new Object[columns.length];
      // Names map to columns ignoring case. A value under no output name is dropped, and an output
      // that was never set stays null.
      for (Enumeration<String> e = out.names(); e.hasMoreElements();) {
        String n = e.nextElement();
        for (int i = 0; i < columns.length; i++) {
          if (n.equalsIgnoreCase(columns[i].getName())) {
            row[i] = out.getAttribute(n);
          }
        }
      }
      rows.add(row);
    }
    for (Map.Entry<Integer, String> receiver : receivers.entrySet()) {
      for (int i = 0; i < columns.length; i++) {
        if (columns[i].getName().equals(receiver.getValue())) {
          // The mark's parameter is replaced, keeping its name, with the first row's value, or
          // with null when the op pushed no rows. params must therefore allow set.
          params.set(receiver.getKey(), new QueryParameter(params.get(receiver.getKey()).getName(), Types.VARCHAR, rows.isEmpty() ? null : rows.get(0)[i]));
        }
      }
    }
    return new ResultTable(columns, rows);
  }
}
