/*
 * Counts are filled in by callers through the public array; getType reads them to choose one BSON
 * type per column.
 */
package GaldeTor;

/**
 * How often each BSON type was seen for a column in the sampled documents.
 */
public class ColumnStats {
  public final String name;
  /** Counts by BSON type code (0 to 255). */
  public final int[] typeCounts = new int[256];

  public ColumnStats(String name) {
    this.name = name;
  }

  /**
   * The dominant type: the one seen most often, nulls and undefined values left aside unless
   * nothing else was seen. A tie goes to the lower type code.
   */
  public int getType() {
    int best = -1;
    for (int t = 0; t < typeCounts.length; t++) {
      // Strict > keeps the earlier, lower code on a tie: counts of 3 for type 2 and 3 for type 16
      // give 2.
      if (typeCounts[t] > 0 && t != 6 && t != 10 && (best < 0 || typeCounts[t] > typeCounts[best])) {
        best = t;
      }
    }
    if (best < 0) {
      // When only null (10) or undefined (6) was seen, 6 wins only if it is strictly more common.
      // A tie, or no values at all, gives 10.
      return typeCounts[6] > typeCounts[10] ? 6 : 10;
    }
    return best;
  }
}
