/*
 * Holds an operation's run state. Inputs are read-only and become an empty set when null is
 * passed. Named objects are filled by the caller before execute. Output rows are built one at a
 * time: setOutput writes into the current row and push files it, so values set after the last push
 * never reach getRows.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an operation runs with: its inputs, named objects (such as "connection") and the output
 * rows it pushes, one setOutput per value and then push.
 */
public class OpContext {
  private final SchemaAttributes inputs;
  private final Map<String, Object> objects = new HashMap<String, Object>();
  private final List<SchemaAttributes> rows = new ArrayList<SchemaAttributes>();
  private SchemaAttributes output = new SchemaAttributes();
  private final SchemaAttributes schemaAttributes = new SchemaAttributes();

  public OpContext(SchemaAttributes inputs) {
    this.inputs = inputs == null ? new SchemaAttributes() : inputs;
  }

  public String getInput(String name) {
    return inputs.getAttribute(name);
  }

  public SchemaAttributes getInputs() {
    return inputs;
  }

  /** The attributes an op collects for the schema it writes. */
  public SchemaAttributes getSchemaAttributes() {
    return schemaAttributes;
  }

  public Object getObject(String name) {
    return objects.get(name);
  }

  public void setObject(String name, Object value) {
    objects.put(name, value);
  }

  public void setOutput(String name, String value) {
    output.setAttribute(name, value);
  }

  /** Ends the output row: it joins the rows, and the next setOutput starts a new one. */
  public void push() {
    rows.add(output);
    output = new SchemaAttributes();
  }

  /**
   * Returns the live list, not a copy, with rows in push order.
   */
  public List<SchemaAttributes> getRows() {
    return rows;
  }
}
