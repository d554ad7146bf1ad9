package GaldeTor;

class ContentTypeParser extends BaseDecoder {

    ObjectIdentifierField identifier = new ObjectIdentifierField();
    TaggedValueField valueDecoder = new TaggedValueField(160);

    public ContentTypeParser() {
        // The tag is set at construction. encode wraps the encoded content with it.
        tag = 0x30;
    }

    @Override
    public void encode(DerWriter out) throws CalendarException {
        DerWriter content = new DerWriter();
        // The identifier is encoded before the value, in the same order decodeContent reads them.
        identifier.encode(content);
        valueDecoder.encode(content);
        content.wrap(tag);
        out.write(content.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buf, int index) {
        int index2 = identifier.decode(buf, index);
        // If the identifier fails to decode, the index reached so far is returned and the value is
        // skipped.
        if (!identifier.decoded) {
            return index2;
        }

        // Each recognised identifier selects the value type the tagged field decodes into.
        if (identifier.value.equals("1.3.6.1.4.1.311.20.2.3")) {
            index2 = valueDecoder.decodeInto(buf, index2, new PrincipalNameValue());
            if (!valueDecoder.decoded) {
                return index2;
            }
        } else if (identifier.value.equals("1.3.6.1.4.1.311.25.1")) {
            index2 = valueDecoder.decodeInto(buf, index2, new ReplicationGuidValue());
            if (!valueDecoder.decoded) {
                return index2;
            }
        } else {
            throw new CalendarException(224, "Unrecognized Content-Type object identifier " + identifier.value);
        }

        // This is reached after a decoded value.
        return finishDecode(buf, index2);
    }
}
