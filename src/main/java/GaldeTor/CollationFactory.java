/*
 * Builds a CharsetCodec twice: first without a name, to read the sort id, LCID and comparison
 * flags out of the value, then again with a name assembled from them.
 */
package GaldeTor;

/**
 * Makes the collation of the 5 collation bytes of the wire, with a name in SQL Server's form.
 */
public class CollationFactory {
    /** SQL_Latin1_General_CP1_CI_AS: wire bytes 09 04 D0 00 34. */
    public static final CharsetCodec DEFAULT = fromValue(0x0904D00034L);

    /** value holds the wire bytes in order, the first in bits 32..39. */
    public static CharsetCodec fromValue(long value) {
        CharsetCodec probe = new CharsetCodec(null, value);
        // A nonzero sort id adds the SQL_ prefix. For DEFAULT that prefix is followed by
        // Latin1_General, _CP1, _CI and _AS.
        StringBuilder name = new StringBuilder(probe.getSortId() != 0 ? "SQL_" : "");
        name.append(probe.getLcid() == 0x409 ? "Latin1_General" : "LCID_" + Integer.toHexString(probe.getLcid()));
        if (probe.getSortId() != 0) {
            // The code page part is 1 when the LCID is 0x409; otherwise it is the sort id in
            // decimal.
            name.append("_CP").append(probe.getLcid() == 0x409 ? "1" : "" + probe.getSortId());
        }
        if (probe.isBinary2()) {
            name.append("_BIN2");
        } else if (probe.isBinary()) {
            name.append("_BIN");
        } else {
            // The case and accent parts are always written, while the two later parts appear only
            // when their flags are set.
            name.append(probe.isIgnoreCase() ? "_CI" : "_CS").append(probe.isIgnoreAccent() ? "_AI" : "_AS");
            name.append(probe.isIgnoreWidth() ? "_KS" : "").append(probe.isIgnoreKana() ? "_WS" : "");
        }
        return new CharsetCodec(name.toString(), value);
    }
}
