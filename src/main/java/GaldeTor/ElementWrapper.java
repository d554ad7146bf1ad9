/*
 * An ElementBase built with the fixed code 7, whose length is kept in and read back from the base
 * class's integer value.
 */
package GaldeTor;

public class ElementWrapper extends ElementBase
{
	public ElementWrapper(Object owner, Object value) { super(owner, value, 7); }
	public void setLength(int value)
	{
		setIntValue(value);
	}

	public int getLength()
	{
		return getIntValue();
	}
}
