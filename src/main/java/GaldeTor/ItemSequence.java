/*
 * An ASN.1 SEQUENCE of OtherPrimeInfo entries. Encode writes each entry into a scratch buffer,
 * wraps it with tag 48 and appends the result to the caller's buffer. Decode reads one element,
 * checks its tag and rebuilds the list from entries parsed until that element ends.
 */
package GaldeTor;

import java.util.Vector;

class ItemSequence extends Asn1Object {
    Vector items = new Vector();

    public ItemSequence() {
        tag = 48; // SEQUENCE
    }

    public void add(OtherPrimeInfo ai) {
        items.add(ai);
    }

    @Override
    public void encode(DerBuffer part) throws ExceptionText {

        DerBuffer newPart = new DerBuffer();

        for (int i = 0; i < items.size(); i++) {

            // items is a raw, package-visible Vector, so one wrong entry fails the whole encode.
            if (!(items.get(i) instanceof OtherPrimeInfo)) {
                throw new ExceptionText(222, "Type validation error in OtherPrimeInfos.");
            }

            Asn1Encodable tmp = (Asn1Encodable) items.get(i);
            tmp.encode(newPart);
        }

        newPart.wrap(tag);
        part.append(newPart.getData(), newPart.getOffset(), newPart.getLength(), newPart.getEnd());
    }

    @Override
    public void decode(DerBuffer part) throws ExceptionText {

        DerBuffer newPart = part.readElement();

        checkTag(newPart);

        // A fresh list keeps entries from an earlier decode out of the result.
        items = new Vector();

        while (!newPart.isAtEnd()) {
            OtherPrimeInfo tmp = new OtherPrimeInfo();
            tmp.setOptional(false);
            tmp.decode(newPart);
            items.add(tmp);
        }

        newPart.finish();
    }
}
