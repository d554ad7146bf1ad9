/*
 * A holder whose owner, value and kind are fixed at construction; intValue is the one mutable
 * field and starts at 0.
 */
package GaldeTor;

/**
 * An element of some kind, belonging to an owner, with a value and an int property.
 */
public class ElementBase {
	protected final Object owner;
	protected final Object value;
	protected final int kind;
	private int intValue;

	public ElementBase(Object owner, Object value, int kind) {
		this.owner = owner;
		this.value = value;
		this.kind = kind;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int value) {
		this.intValue = value;
	}
}
