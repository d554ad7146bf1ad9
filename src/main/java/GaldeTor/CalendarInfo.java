/*
 * Holds one untyped back-reference to its owner, null until setOwner is called.
 */
package GaldeTor;

/**
 * The calendar properties object of a PropertyWriter, linked to the component that owns it.
 */
public class CalendarInfo {
  private Object owner;

  public Object getOwner() {
    return owner;
  }

  public void setOwner(Object owner) {
    this.owner = owner;
  }
}
