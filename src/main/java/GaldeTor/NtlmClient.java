/*
 * Runs the client side of a DIGEST-MD5 exchange. Base64 challenges go in through setInputToken and
 * Base64 responses come out of nextResponse, using the JDK SASL client with callbacks that supply
 * the stored credentials. The SaslClient is created lazily on the first challenge, with the realm
 * from that challenge as the server name. firstResponse resets it so that a new exchange can
 * begin.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The client side of a SASL challenge and response exchange, tokens in Base64. Mode 1 is
 * DIGEST-MD5, which starts from the server's challenge; the digest-uri names the realm that the
 * challenge gives as the server host.
 */
public class NtlmClient
{
  /**
   * Only mode 1 is accepted; any other value makes nextResponse throw code 206.
   */
  private int mode = 1;
  private byte[] inputToken = new byte[0];
  private String user = "";
  private String password = "";
  private String authorizationId = null;
  private SaslClient client = null;

  public NtlmClient()
  {
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /** The server's last challenge, Base64. */
  public void setInputToken(String token)
  {
    // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
    inputToken = Base64.getDecoder().decode(token);
  }

  /** Starts an exchange; returns the first token, or null when the server speaks first. */
  public String firstResponse(String user, String password, String authorizationId) throws CalendarException
  {
    this.user = user;
    this.password = password;
    this.authorizationId = authorizationId;
    // Clearing the client makes the next challenge start a fresh SASL exchange instead of
    // continuing the old one.
    client = null;
    return nextResponse();
  }

  /** The answer to the input token, or null when there is nothing to send. */
  public String nextResponse() throws CalendarException
  {
    if (mode != 1)
      throw new CalendarException(206, "Unsupported SASL mode: " + mode + ".");
    // DIGEST-MD5 has no initial response, so the first call returns null until a challenge has
    // been set.
    if ((client == null) && (inputToken.length == 0))
      return null;
    try
    {
      if (client == null)
      {
        // The host is the realm quoted in the challenge; for example, realm="corp" gives "corp".
        // When the challenge names no realm, "localhost" is used.
        Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(new String(inputToken, StandardCharsets.UTF_8));
        String host = (realm.find() ? realm.group(1) : "localhost");
        // The service name is "ldap". The callback answers name and password prompts with the
        // stored credentials, accepts the realm default, and picks the first realm offered.
        client = Sasl.createSaslClient(new String[] { "DIGEST-MD5" }, authorizationId, "ldap", host, new HashMap<String, Object>(), (Callback[] callbacks) -> {
          for (Callback callback : callbacks)
            if (callback instanceof NameCallback)
              ((NameCallback) callback).setName(user);
            else if (callback instanceof PasswordCallback)
              ((PasswordCallback) callback).setPassword(password.toCharArray());
            else if (callback instanceof RealmCallback)
              ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
            else if (callback instanceof RealmChoiceCallback)
              ((RealmChoiceCallback) callback).setSelectedIndex(0);
        });
      }
      byte[] token = client.evaluateChallenge(inputToken);
      // A null token from the SASL client means there is nothing to send, so null is returned.
      return (token == null ? null : Base64.getEncoder().encodeToString(token));
    }
    catch (SaslException E)
    {
      // Every SASL failure surfaces as a CalendarException with code 206 that carries the SASL
      // message.
      throw new CalendarException(206, "DIGEST-MD5 failed. " + E.getMessage());
    }
  }
}
