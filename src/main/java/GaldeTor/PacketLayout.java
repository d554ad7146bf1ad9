/*
 * Models the RSA private key structure as nine integer elements followed by an optional trailing
 * element. encode writes each part in field order into a fresh buffer, wraps the buffer under tag
 * and appends the bytes to the caller's buffer. decodeContent reads the same fields in the same
 * order and returns the offset reached as soon as one is not complete, so later fields stay
 * undecoded until a later call. Whether the optional part exists is settled by peeking one byte,
 * and only once.
 */
package GaldeTor;

/**
 * A PKCS#1 RSAPrivateKey: nine INTEGERs in fixed order, then the optional otherPrimeInfos, all
 * wrapped under tag 48 (0x30).
 */
class PacketLayout extends Asn1Element {
	ValueElement version;
	ValueElement modulus;
	ValueElement publicExponent;
	ValueElement privateExponent;
	ValueElement prime1;
	ValueElement prime2;
	ValueElement exponent1;
	ValueElement exponent2;
	ValueElement coefficient;
	OptionalElement otherPrimeInfos;
	/**
	 * Set after the byte that follows coefficient has been peeked, so the peek is not repeated and
	 * a present flag is not reset.
	 */
	private boolean otherPrimesChecked = false;

	public PacketLayout() {
		super();
		this.version = new ValueElement();
		this.modulus = new ValueElement();
		this.publicExponent = new ValueElement();
		this.privateExponent = new ValueElement();
		this.prime1 = new ValueElement();
		this.prime2 = new ValueElement();
		this.exponent1 = new ValueElement();
		this.exponent2 = new ValueElement();
		this.coefficient = new ValueElement();

		this.otherPrimeInfos = new OptionalElement();

		this.tag = 48;
	}

	@Override
	public void encode(final Asn1Buffer walker) throws Asn1Exception {
		final Asn1Buffer item = new Asn1Buffer();

		this.version.encode(item);
		this.modulus.encode(item);
		this.publicExponent.encode(item);
		this.privateExponent.encode(item);
		this.prime1.encode(item);
		this.prime2.encode(item);
		this.exponent1.encode(item);
		this.exponent2.encode(item);
		this.coefficient.encode(item);
		// An absent optional part adds no bytes to item.
		if (this.otherPrimeInfos.isPresent()) {
			this.otherPrimeInfos.encode(item);
		}

		// The wrap is applied only after every part has been written into item.
		item.wrap(this.tag);
		walker.write(item.toByteArray());
	}

	@Override
	protected int decodeContent(final byte[] bytes, int offset) {
		// Process version.
		offset = this.version.decode(bytes, offset);
		// Each field has to be complete before the next one is tried, which keeps the decode order
		// the same as the encode order.
		if (!this.version.complete) {
			return offset;
		}

		// Process modulus.
		offset = this.modulus.decode(bytes, offset);
		if (!this.modulus.complete) {
			return offset;
		}

		// Process publicExponent.
		offset = this.publicExponent.decode(bytes, offset);
		if (!this.publicExponent.complete) {
			return offset;
		}
		// Process privateExponent.
		offset = this.privateExponent.decode(bytes, offset);
		if (!this.privateExponent.complete) {
			return offset;
		}
		// Process prime1.
		offset = this.prime1.decode(bytes, offset);
		if (!this.prime1.complete) {
			return offset;
		}

		// Process prime2.
		offset = this.prime2.decode(bytes, offset);
		if (!this.prime2.complete) {
			return offset;
		}
		// Process exponent1.
		offset = this.exponent1.decode(bytes, offset);
		if (!this.exponent1.complete) {
			return offset;
		}
		// Process exponent2.
		offset = this.exponent2.decode(bytes, offset);
		if (!this.exponent2.complete) {
			return offset;
		}
		// Process coefficient.
		offset = this.coefficient.decode(bytes, offset);
		if (!this.coefficient.complete) {
			return offset;
		}

		if (!this.otherPrimesChecked) {
			// With no byte left after coefficient, the check stays pending and is retried on the next
			// call.
			if (offset >= bytes.length) {
				return finishDecode(bytes, offset);
			} else {
				this.checkOtherPrimes(bytes, offset);
			}
		}

		// Decoded only when the peek found the byte 0x30.
		if (this.otherPrimeInfos.isPresent()) {
			offset = this.otherPrimeInfos.decode(bytes, offset);
		}

		return finishDecode(bytes, offset);
	}

	private void checkOtherPrimes(final byte[] bytes, final int offset) {
		final int nextByte = peekByte(bytes, offset);
		// Any other byte leaves the optional part marked absent.
		if (nextByte == 0x30) {
			this.otherPrimeInfos.setPresent(true);
		}
		this.otherPrimesChecked = true;
	}
}
