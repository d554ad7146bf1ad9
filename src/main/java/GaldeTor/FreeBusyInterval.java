/*
 * Immutable FBTYPE and value pair, with static copy and equality helpers that take Object and cast
 * it.
 */
package GaldeTor;

/**
 * One FREEBUSY period of a VFREEBUSY component, with its FBTYPE.
 */
public class FreeBusyInterval {
  private final String fbType;
  private final String value;

  public FreeBusyInterval(String fbType, String value) {
    // Null becomes "", so areEqual can compare the fields without null checks.
    this.fbType = fbType == null ? "" : fbType;
    this.value = value == null ? "" : value;
  }

  public static FreeBusyInterval copyOf(Object source) {
    FreeBusyInterval s = (FreeBusyInterval) source;
    return s == null ? null : new FreeBusyInterval(s.fbType, s.value);
  }

  public static boolean areEqual(Object a, Object b) {
    FreeBusyInterval x = (FreeBusyInterval) a;
    FreeBusyInterval y = (FreeBusyInterval) b;
    // Two nulls are equal; a null and a non-null are not.
    return x == null ? y == null : y != null && x.fbType.equals(y.fbType) && x.value.equals(y.value);
  }
}
