/*
 * Keeps procedure parameters in a list in the order they are added, and answers the ProcedureInfo
 * lookups by index from that list. Precision, scale and nullability are fixed answers, checked
 * only for a valid index.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a procedure call, in order, as a callable statement knows them.
 */
public class ProcedureParameterList implements ProcedureInfo {
  /**
   * Each entry is {name, mode, type}; the getters read slots 0, 1 and 2 by position, so this
   * layout must stay in step with add.
   */
  private final List<Object[]> params = new ArrayList<Object[]>();

  /**
   * Adds a parameter: its name, mode (1 in, 2 in/out, 4 out) and java.sql.Types code.
   */
  public void add(String name, int mode, int type) {
    params.add(new Object[] { name, mode, type });
  }

  public int getParameterCount() {
    return params.size();
  }

  /**
   * Shared bounds check: an index outside 0..size-1, such as 3 in a list of three, throws
   * OpException instead of an IndexOutOfBoundsException.
   */
  private Object[] at(int index) throws OpException {
    if (index < 0 || index >= params.size()) {
      throw new OpException("ProcedureParameterList", "No procedure parameter at index " + index + ".");
    }
    return params.get(index);
  }

  public int getParameterMode(int index) throws OpException {
    return (Integer) at(index)[1];
  }

  public String getParameterName(int index) throws OpException {
    return (String) at(index)[0];
  }

  public int getParameterType(int index) throws OpException {
    return (Integer) at(index)[2];
  }

  public int getPrecision(int index) throws OpException {
    // Called only for its bounds check, so a bad index still throws; any valid index gives 0.
    at(index);
    return 0;
  }

  public int getScale(int index) throws OpException {
    at(index);
    return 0;
  }

  public boolean isNullable(int index) throws OpException {
    at(index);
    return true;
  }
}
