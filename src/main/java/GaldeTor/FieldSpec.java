package GaldeTor;

/**
 * FieldRef under the name the error reader uses.
 */
public class FieldSpec extends FieldRef {

	private FieldSpec(FieldRef ref) {
		super(ref.paths, ref.names);
	}

	public static FieldSpec[] parseList(String paths, String names) {
		FieldRef[] refs = ofList(paths, names);
		FieldSpec[] specs = new FieldSpec[refs.length];
		for (int i = 0; i < refs.length; i++) {
			specs[i] = new FieldSpec(refs[i]);
		}
		return specs;
	}

	/** BinaryHeaderSpec's fixed definition: a type, and the length, count and sign that define sets. */
	int type;
	int length;
	int count;
	boolean signed;

	FieldSpec() {
		super(new String[0], new String[0]);
	}

	void define(int length, int count, boolean signed) {
		this.length = length;
		this.count = count;
		this.signed = signed;
	}
}
