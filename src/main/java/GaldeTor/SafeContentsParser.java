package GaldeTor;

/**
 * Reads and writes a sequence (tag 48) holding a content type, encrypted data and an optional
 * trailing set (tag 49).
 */
class SafeContentsParser extends BaseDecoder {
    ContentInfoParser contentType = new ContentInfoParser();
    EncryptedDataParser encryptedData = new EncryptedDataParser(160);
    Pkcs12AttrSetWriter macSettings = new Pkcs12AttrSetWriter();
    private boolean macFlagRead = false;
    public SafeContentsParser() {
        expectedTag = 48;
    }
    @Override
    public void writeTo(BerBuffer writer) throws CalendarException {
        // Children are written to a scratch buffer first, so the sequence wrapper can carry their
        // total length.
        BerBuffer sbuf = new BerBuffer();
        contentType.writeTo(sbuf);
        encryptedData.writeTo(sbuf);
        if (macSettings.isEnabled()) {
            macSettings.writeTag(49);
            macSettings.writeTo(sbuf);
        }
        sbuf.writeSequence(expectedTag);
        writer.writeBytes(sbuf.toByteArray());
    }
    @Override
    protected int parseContent(byte[] bytes, int pos) {
        pos = contentType.parse(bytes, pos);
        if (!contentType.valid) {
            return pos;
        }
        Object cleartext = null;
        // Each of the two recognised object identifiers selects its own bag decoder for the
        // decrypted content.
        if (contentType.oid.equals("1.2.840.113549.1.12.10.1.2")) {
            pos = encryptedData.decrypt(bytes, pos, new ShroudedKeyBag());
            if (!encryptedData.valid) {
                return pos;
            }
        }else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.3")) {
            pos = encryptedData.decrypt(bytes, pos, new CertificateBag());
            if (!encryptedData.valid) {
                return pos;
            }
        }
        else {
            throw new CalendarException(224, "Unrecognized Content-Type object identifier " + contentType.oid);
        }
        // The trailing set is looked for only when bytes remain. Whether it is present is decided
        // once per parser, on the first parse, and reused for later parses.
        if (pos < bytes.length) {
            if (!macFlagRead) {
                readMacFlag(bytes, pos);
            }
            if (macSettings.isEnabled()) {
                pos = macSettings.read(bytes, pos);
            }
        }
        return parseRest(bytes, pos);
    }

    private void readMacFlag(byte[] data, int pos) {
        // This only peeks, so pos is unchanged and macSettings.read starts at the tag byte.
        if (peekByte(data, pos) == 49) {
            macSettings.setEnabled(true);
        }else {
            macSettings.setEnabled(false);
        }
        macFlagRead = true;
    }
}
