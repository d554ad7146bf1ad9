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
        StringBuilder name = new StringBuilder(probe.getKind() != 0 ? "SQL_" : "");
        name.append(probe.getIndex() == 0x409 ? "Latin1_General" : "LCID_" + Integer.toHexString(probe.getIndex()));
        if (probe.getKind() != 0) {
            name.append("_CP").append(probe.getIndex() == 0x409 ? "1" : "" + probe.getKind());
        }
        if (probe.hasFlag32()) {
            name.append("_BIN2");
        } else if (probe.hasFlag16()) {
            name.append("_BIN");
        } else {
            name.append(probe.hasFlag1() ? "_CI" : "_CS").append(probe.hasFlag2() ? "_AI" : "_AS");
            name.append(probe.hasFlag4() ? "_KS" : "").append(probe.hasFlag8() ? "_WS" : "");
        }
        return new CharsetCodec(name.toString(), value);
    }
}
