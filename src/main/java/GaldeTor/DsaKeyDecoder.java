/*
 * Builds a DSA key from ASN.1 bytes. It reads p, q and g as unsigned integers from the first
 * element, unwrapping one extra nested layer when the tag has bit 0x10 set, then reads x from the
 * outer reader. Any exception inside, including the two format checks, ends in the same password
 * error, and initialize(password) runs only after x is read.
 */
package GaldeTor;

import java.math.BigInteger;

class DsaKeyDecoder extends DecodedDsaKey {
	DsaKeyDecoder(final byte[] bytes, final String password) {
		try {
			Asn1Buffer reader = new Asn1Buffer(bytes);
			byte[] value;
			Asn1Buffer content = reader;
			try {
				content.enterSequence();
				value = content.readValue();
			} catch (final Exception ex) {
				throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
			}
			if ((content.getTag() & 0x10) == 16) {
				final Asn1Buffer protector = new Asn1Buffer(value);
				protector.skip();
				content = new Asn1Buffer(protector.readValue());
				value = content.readValue();
			}
			if ((content.getTag() & 2) != 2) {
				throw new Asn1Exception(280, "Unknown ASN.1 format for DSA key.");
			}
			this.p = new BigInteger(1, value);
			this.q = new BigInteger(1, content.readValue());
			this.g = new BigInteger(1, content.readValue());
			value = reader.readValue();
			if ((reader.getTag() & 3) == 3) {
				// When the tag has both low bits set, the first byte of the value is dropped and
				// the rest is parsed again as ASN.1.
				reader = new Asn1Buffer(ByteUtil.copyRange(value, 1, value.length - 1));
				value = reader.readValue();
			}
			if ((reader.getTag() & 2) != 2) {
				throw new Asn1Exception(280, "Unknown ASN.1 format for DSA key.");
			}
			this.x = new BigInteger(1, value);
		} catch (final Exception ex2) {
			throw new Asn1Exception(280, "Error decoding key: password was incorrect.");
		}
		this.initialize(password);
	}
}
