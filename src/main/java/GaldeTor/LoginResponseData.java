/*
 * Mutable holder for every field of a LOGIN7 request. A codec fills or reads the public fields
 * directly, with no checks.
 */
package GaldeTor;

/**
 * A LOGIN7 request: the client's version, options and names, the user and the password.
 */
public class LoginResponseData {
    public int length;

    public int tdsVersion;

    public int packetSize;

    public int clientProgVersion;

    public int clientPid;

    public int connectionId;

    public byte optionFlags1;

    public byte optionFlags2;

    public byte typeFlags;

    public byte optionFlags3;

    public int clientTimeZone;

    /**
     * This field always starts as a zero-filled 4-byte array, and the clientId field starts as a
     * zero-filled 6-byte array.
     */
    public byte[] clientLcid = new byte[4];

    public String hostName;

    public String userName;

    public String password;

    public String appName;

    public String serverName;

    public String libraryName;

    public String language;

    public String database;

    public byte[] clientId = new byte[6];

    public byte[] sspi;

    public String attachDbFile;

    public String changePassword;

    /**
     * This field is kept apart from the sspi array, so a length can be recorded even when the
     * bytes are held elsewhere.
     */
    public int sspiLongLength;
}
