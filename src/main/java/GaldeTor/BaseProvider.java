package GaldeTor;

import java.util.List;

/**
 * A source of rows the engine reads as a table, such as a subquery in FROM: its node in the query,
 * parameters, name and label.
 */
public abstract class BaseProvider {
  private final ParameterSet params;
  private final String sourceName;
  private final String label;

  protected BaseProvider(QueryNode node, ParameterSet params, String sourceName, String label) {
    this.params = params;
    this.sourceName = sourceName;
    this.label = label;
  }

  /** Joins a column of this source to a column of another. */
  public abstract void link(ColumnRef column, ColumnRef other);

  public abstract List<ColumnRef> getLinks();

  /** True when the rows are computed rather than stored. */
  public abstract boolean isVirtual();

  /** Attaches the source to the reader it serves; before fetch. */
  public abstract void attach(ReaderContext reader) throws Exception;

  public abstract ResultTable fetch(RowFilter filter) throws Exception;

  public abstract ResultTable delete(RowFilter filter) throws Exception;

  protected abstract Operator newOperator() throws Exception;

  public abstract ColumnSchema getColumn(int index);

  public ParameterSet getParams() {
    return params;
  }

  public String getSourceName() {
    return sourceName;
  }

  public String getLabel() {
    return label;
  }
}
