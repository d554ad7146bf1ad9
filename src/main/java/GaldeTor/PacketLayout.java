package GaldeTor;

/**
 * Layout encoded as nine values in fixed order, then an optional element, all wrapped under tag 48
 * (0x30).
 */
class PacketLayout extends Asn1Element {
	HeaderElement headerBits;
	ValueElement dataLength;
	ValueElement typeCode;
	ValueElement scale;
	ValueElement precision;
	ValueElement flags;
	ValueElement charset;
	ValueElement collation;
	ValueElement extra;
	OptionalElement optionalFlags;
	private boolean versionChecked = false;

	public PacketLayout() {
		super();
		this.headerBits = new HeaderElement();
		this.dataLength = new ValueElement();
		this.typeCode = new ValueElement();
		this.scale = new ValueElement();
		this.precision = new ValueElement();
		this.flags = new ValueElement();
		this.charset = new ValueElement();
		this.collation = new ValueElement();
		this.extra = new ValueElement();

		this.optionalFlags = new OptionalElement();

		this.tag = 48;
	}

	@Override
	public void encode(final Asn1Buffer walker) throws Asn1Exception {
		final Asn1Buffer item = new Asn1Buffer();

		this.headerBits.encode(item);
		this.dataLength.encode(item);
		this.typeCode.encode(item);
		this.scale.encode(item);
		this.precision.encode(item);
		this.flags.encode(item);
		this.charset.encode(item);
		this.collation.encode(item);
		this.extra.encode(item);
		if (this.optionalFlags.isPresent()) {
			this.optionalFlags.encode(item);
		}

		item.wrap(this.tag);
		walker.write(item.toByteArray());
	}

	@Override
	protected int decodeContent(final byte[] bytes, int offset) {
		// Process headerBits.
		offset = this.headerBits.decode(bytes, offset);
		if (!this.headerBits.complete) {
			return offset;
		}

		// Process data length.
		offset = this.dataLength.decode(bytes, offset);
		if (!this.dataLength.complete) {
			return offset;
		}

		// Process typeCode.
		offset = this.typeCode.decode(bytes, offset);
		if (!this.typeCode.complete) {
			return offset;
		}
		// Process scale.
		offset = this.scale.decode(bytes, offset);
		if (!this.scale.complete) {
			return offset;
		}
		// Process precision.
		offset = this.precision.decode(bytes, offset);
		if (!this.precision.complete) {
			return offset;
		}

		// Process flags.
		offset = this.flags.decode(bytes, offset);
		if (!this.flags.complete) {
			return offset;
		}
		// Process charset.
		offset = this.charset.decode(bytes, offset);
		if (!this.charset.complete) {
			return offset;
		}
		// Process collation.
		offset = this.collation.decode(bytes, offset);
		if (!this.collation.complete) {
			return offset;
		}
		// Process extra.
		offset = this.extra.decode(bytes, offset);
		if (!this.extra.complete) {
			return offset;
		}

		if (!this.versionChecked) {
			// With no byte left after extra, the check stays pending and is retried on the next
			// call.
			if (offset >= bytes.length) {
				return finishDecode(bytes, offset);
			} else {
				this.checkVersionByte(bytes, offset);
			}
		}

		if (this.optionalFlags.isPresent()) {
			offset = this.optionalFlags.decode(bytes, offset);
		}

		return finishDecode(bytes, offset);
	}

	private void checkVersionByte(final byte[] bytes, final int offset) {
		final int versionByte = peekByte(bytes, offset);
		// A following byte of 0x30 marks the optional element as present.
		if (versionByte == 0x30) {
			this.optionalFlags.setPresent(true);
		}
		this.versionChecked = true;
	}
}
