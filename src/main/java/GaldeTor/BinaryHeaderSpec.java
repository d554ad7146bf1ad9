package GaldeTor;

class BinaryHeaderSpec extends FieldSpec {

	/**
	 * Constructs a BinaryHeaderSpec instance.
	 */
	public BinaryHeaderSpec() {
		// Every instance gets the same fixed definition and type 3.
		this.define(24, 1, false);
		this.type = 3;
	}

}
