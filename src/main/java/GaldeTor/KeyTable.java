package GaldeTor;

/**
 * Sha512Base configured for a 256-bit digest with its own initial hash values.
 */
public class KeyTable extends Sha512Base {

	public KeyTable() {
		// Digest length in bits.
		digestBits = 256;

		// Set the initial state.
		try {
			initState();
		} catch (Exception e) {
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		KeyTable ret = new KeyTable();
		// The clone gets fresh initial values first, then the current state is copied over them.
		copyState(ret);
		return ret;
	}

	/**
	 * Sets the initial hash values.
	 * 
	 * @throws HashException
	 */
	@Override
	public void initState() throws HashException {
		// The base initialization runs first; the eight state words are then overwritten, so this
		// order must stay.
		super.initState();

		state[0] = 2463787394917988140L;
		state[1] = -6965556091613846334L;
		state[2] = 2563595384472711505L;
		state[3] = -7622211418569250115L;
		state[4] = -7626776825740460061L;
		state[5] = -4729309413028513390L;
		state[6] = 3098927326965381290L;
		state[7] = 1060366662362279074L;

	}
}
