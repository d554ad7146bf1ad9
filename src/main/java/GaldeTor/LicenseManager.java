/*
 * Checks the driver's licence. It looks for a .lic file next to the caller's jar or class folder,
 * or verifies a runtime key when the connection supplies one. Both paths record a numeric code in
 * error[0] and then throw, so no call returns success. The node id is a six-character value taken
 * from a SHA-256 digest of the host name, and it appears in the error message. checkRuntimeKey
 * maps the failure to a JDBC authorization exception.
 */
package GaldeTor;

import java.io.File;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;

/**
 * The licence checks of the driver. A licence file is a signed registry export that the licence server
 * makes for one machine; this build holds none of the keys that a licence or a product key is signed with,
 * so every check refuses. Error codes: 1 no licence file, 2 the licence or key cannot be verified,
 * 3 an empty key.
 */
public class LicenseManager {
  private static final String NODE_ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  public LicenseManager() {
  }

  /**
   * The host name of this machine.
   */
  public static String LIC_GETHOSTNAME() throws Exception {
    return InetAddress.getLocalHost().getHostName();
  }

  /**
   * The node id of a host: six characters from a digest of its name, the same on every run.
   */
  public static String LIC_GETNODEID(String host) {
    try {
      // The host name is upper-cased before hashing, so "myhost" and "MYHOST" give the same node
      // id.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(host.toUpperCase().getBytes(StandardCharsets.UTF_8));
      StringBuilder id = new StringBuilder();
      for (int i = 0; i < 6; i++) {
        // Each of the first six digest bytes picks one character. For example, byte 0x85 is 133,
        // and 133 % 32 = 5 selects 'F'.
        id.append(NODE_ID_CHARS.charAt((digest[i] & 0xff) % NODE_ID_CHARS.length()));
      }
      return id.toString();
    } catch (Exception ex) {
      // Every Java platform must provide SHA-256, so the checked exception is rethrown as
      // unchecked.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The node id of this machine.
   */
  public static String LIC_GETNODEID() {
    // This fixed name is hashed whenever the local host lookup throws, so the node id still has a
    // value.
    String host = "00000000";
    try {
      host = LIC_GETHOSTNAME();
    } catch (Exception ex) {
      // the fallback name, as the command line uses
    }
    return LIC_GETNODEID(host);
  }

  /**
   * Verifies the signature of a product key for a node; 0 means valid. No verification key ships with
   * this build, so no key is valid.
   */
  public int LIC_VERSIG(byte[] key, byte[] data, byte[] nodeId, byte[] password) {
    // A null key, an empty key, or a key whose first byte is zero gives code 3. Every other key
    // gives code 2.
    if (key == null || key.length == 0 || key[0] == 0) {
      return 3;
    }
    return 2;
  }

  /**
   * Leaves the bytes as they are: hidden strings are not un-hidden here.
   */
  protected void unmaskBytes(byte[] bytes, byte first, byte second) {
  }

  /**
   * Leaves the bytes as they are: hidden strings are not un-hidden here.
   */
  protected void decodeBytes(byte[] bytes, int offset) {
  }

  public static String checkMachineKey(int product, Class<?> caller, int[] error) throws Exception {
    return checkMachineKey(product, caller, error, new String[1], false, new int[1]);
  }

  /**
   * Checks the licence file of this machine, beside the jar (or the class folder) of the caller.
   * Sets error[0] and throws when there is no valid licence.
   */
  public static String checkMachineKey(int product, Class<?> caller, int[] error, String[] motd, boolean quiet, int[] ttl) throws Exception {
    // When the caller is null, the file is looked for beside this class's own code source.
    File file = licenseFile(caller == null ? LicenseManager.class : caller);
    if (!file.isFile()) {
      error[0] = 1;
      throw new Exception("No license file was found at " + file.getPath() + ". Install a license with the -license option.");
    }
    // Finding the file is not enough: code 2 is set and an exception is thrown, so the method
    // never returns normally.
    error[0] = 2;
    throw new Exception("The license at " + file.getPath() + " could not be verified for this machine (NodeId: " + LIC_GETNODEID() + ").");
  }

  /**
   * Checks the runtime key given in the connection's RTK property, or else this machine's licence.
   */
  public static void checkRuntimeKey(int product, Class<?> caller, String rtk, int[] error) throws SQLException {
    if (rtk != null && rtk.length() > 0) {
      // The code becomes a letter in the message. Code 2 gives 'A' + 2 = 'C', and code 3 (a key
      // starting with U+0000) gives 'D'.
      error[0] = new LicenseManager().LIC_VERSIG(rtk.getBytes(StandardCharsets.UTF_8), new byte[0], new byte[0], new byte[0]);
      throw new SQLInvalidAuthorizationSpecException("The runtime key (RTK) is not valid [code: " + (char) ('A' + error[0]) + "].");
    }
    try {
      // When no RTK is given, the machine licence is checked instead, and its message is carried
      // into the SQL exception.
      checkMachineKey(product, caller, error);
    } catch (Exception ex) {
      throw new SQLInvalidAuthorizationSpecException("Could not find a valid license for the driver: " + ex.getMessage());
    }
  }

  private static File licenseFile(Class<?> caller) {
    ProtectionDomain domain = caller.getProtectionDomain();
    // The code-source URL path is URL-decoded, so an escape such as %20 in a folder name becomes a
    // space before the File is built.
    File location = new File(URLDecoder.decode(domain.getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8));
    if (location.isFile()) {
      // For a jar, the licence is a sibling file with .jar replaced by .lic; for example,
      // driver.jar is paired with driver.lic. A class folder uses the fixed file name inside that
      // folder.
      return new File(location.getParentFile(), location.getName().replaceAll("\\.jar$", "") + ".lic");
    }
    return new File(location, "cdata.jdbc.mongodb.lic");
  }
}
