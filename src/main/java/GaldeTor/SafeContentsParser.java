package GaldeTor;

/**
 * Reads and writes a PKCS#12 SafeBag: a sequence (tag 48) holding the bag type, the bag value and
 * an optional trailing set of attributes (tag 49).
 */
class SafeContentsParser extends BaseDecoder {
    ObjectIdentifierField bagId = new ObjectIdentifierField();
    TaggedValueField bagValue = new TaggedValueField(160);
    Pkcs12AttrSetWriter attributes = new Pkcs12AttrSetWriter();
    private boolean attributesChecked = false;
    public SafeContentsParser() {
        expectedTag = 48;
    }
    @Override
    public void writeTo(BerBuffer writer) throws CalendarException {
        // Children are written to a scratch buffer first, so the sequence wrapper can carry their
        // total length.
        BerBuffer sbuf = new BerBuffer();
        bagId.writeTo(sbuf);
        bagValue.writeTo(sbuf);
        if (attributes.isEnabled()) {
            attributes.writeTag(49);
            attributes.writeTo(sbuf);
        }
        sbuf.writeSequence(expectedTag);
        writer.writeBytes(sbuf.toByteArray());
    }
    @Override
    protected int parseContent(byte[] bytes, int pos) {
        pos = bagId.parse(bytes, pos);
        if (!bagId.valid) {
            return pos;
        }
        // Each of the two recognised object identifiers selects its own decoder for the bag
        // value.
        if (bagId.value.equals("1.2.840.113549.1.12.10.1.2")) {
            pos = bagValue.decodeInto(bytes, pos, new ShroudedKeyBag());
            if (!bagValue.valid) {
                return pos;
            }
        }else if (bagId.value.equals("1.2.840.113549.1.12.10.1.3")) {
            pos = bagValue.decodeInto(bytes, pos, new CertificateBag());
            if (!bagValue.valid) {
                return pos;
            }
        }
        else {
            throw new CalendarException(224, "Unrecognized Content-Type object identifier " + bagId.value);
        }
        // The trailing set is looked for only when bytes remain. Whether it is present is decided
        // once per parser, on the first parse, and reused for later parses.
        if (pos < bytes.length) {
            if (!attributesChecked) {
                checkForAttributes(bytes, pos);
            }
            if (attributes.isEnabled()) {
                pos = attributes.read(bytes, pos);
            }
        }
        return parseRest(bytes, pos);
    }

    private void checkForAttributes(byte[] data, int pos) {
        // This only peeks, so pos is unchanged and attributes.read starts at the tag byte.
        if (peekByte(data, pos) == 49) {
            attributes.setEnabled(true);
        }else {
            attributes.setEnabled(false);
        }
        attributesChecked = true;
    }
}
