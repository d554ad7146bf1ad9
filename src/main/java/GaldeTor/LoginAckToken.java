/*
 * Immutable holder for the fields of a login acknowledgment: interface type, TDS version, program
 * name and program version bytes.
 */
package GaldeTor;

/**
 * LOGINACK: the accepted login, with the TDS version and the server program.
 */
public class LoginAckToken implements Token {
    public final byte interfaceType;

    public final long tdsVersion;

    public final String programName;

    /**
     * The array is stored as given, not copied, so changes to it by the caller show through.
     */
    public final byte[] programVersion;

    public LoginAckToken(byte interfaceType, long tdsVersion, String programName, byte[] programVersion) {
        this.interfaceType = interfaceType;
        this.tdsVersion = tdsVersion;
        this.programName = programName;
        this.programVersion = programVersion;
    }
}
