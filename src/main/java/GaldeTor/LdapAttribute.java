/*
 * Holds one attribute value of an LDAP request. The constructor replaces a null name with "" and a
 * null value with an empty array, so the getters never return null.
 */
package GaldeTor;

/**
 * One attribute value of an LdapClient. An empty name adds a further value to the attribute
 * before it; the operation is the modify type (0 add, 1 delete, 2 replace).
 */
public class LdapAttribute
{
  private final String name;
  private final byte[] value;
  private final int operation;

  public LdapAttribute(LdapClient owner, String name, byte[] value, int operation)
  {
    this.name = (name != null ? name : "");
    this.value = (value != null ? value : new byte[0]);
    this.operation = operation;
  }

  public String getName()
  {
    return name;
  }

  public byte[] getValue()
  {
    return value;
  }

  /** The value as it is sent. */
  public byte[] getEncodedValue()
  {
    // Returns the same array as getValue, not a copy.
    return value;
  }

  public int getOperation()
  {
    return operation;
  }
}
