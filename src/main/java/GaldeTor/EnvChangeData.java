/*
 * Plain mutable fields filled one by one; the three byte arrays start zero-filled at fixed lengths
 * of 16, 20 and 32.
 */
package GaldeTor;

/**
 * The options of a PRELOGIN message.
 */
public class EnvChangeData {
    public int version;

    public short subBuild;

    public byte encryption;

    public String instanceName;

    public int threadId;

    public byte mars;

    public byte[] traceConnectionId = new byte[16];

    public byte[] traceActivityId = new byte[20];

    public byte fedAuthRequired;

    public byte[] nonce = new byte[32];
}
