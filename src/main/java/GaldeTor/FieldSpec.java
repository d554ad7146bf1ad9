/*
 * A FieldRef that starts with no paths or names and carries a type plus the length, count and sign
 * set through define.
 */
package GaldeTor;

/**
 * A FieldRef with a fixed definition: a type, and the length, count and sign that define sets
 * (BinaryHeaderSpec's).
 */
public class FieldSpec extends FieldRef {

	int type;
	int length;
	int count;
	boolean signed;

	FieldSpec() {
		super(new String[0], new String[0]);
	}

	/**
	 * Leaves type as it is; only length, count and signed change here.
	 */
	void define(int length, int count, boolean signed) {
		this.length = length;
		this.count = count;
		this.signed = signed;
	}
}
