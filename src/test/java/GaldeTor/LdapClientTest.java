/*
 * Drives LdapClient against an UnboundID in-memory directory on the loopback address. start builds
 * a temporary self-signed certificate for StartTLS and two custom SASL bind handlers. It then
 * loads a fixed tree: five people whose password is their name plus "pw", a referral object, and a
 * branch holding a group, a user and a computer. Each test opens its own Client, which records the
 * listing hooks and accepts the server certificate, paired with an Events recorder whose strings
 * the assertions compare. The Kerberos test starts its own KDC and leaves the logged-in service
 * subject in kerberosService for the SPNEGO handler.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.extensions.PasswordModifyExtendedRequest;
import com.unboundid.util.ObjectPair;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LdapClient against an UnboundID in-memory directory on 127.0.0.1. */
class LdapClientTest {
  static final String BASE = "dc=example,dc=com";
  static final String PEOPLE = "ou=people," + BASE;
  static InMemoryDirectoryServer server;
  /**
   * spnegoKerberosBind sets this before any Kerberos bind, and the SPNEGO handler accepts tokens
   * as this subject; until that test logs in it stays null.
   */
  static Subject kerberosService;

  /** Records the listener events as text. */
  static class Events implements LdapListener {
    final List<String> all = new ArrayList<>();
    /**
     * A negative value means never stop. Each page decrements it, and the page that brings it to
     * zero stops the search.
     */
    int stopAfterPages = -1;
    public void notifyError(int code, String d) { all.add("error " + code); }
    public void notifyLog(String a, int p, String d) { }
    public void notifyWarning(int code, String d) { }
    public void notifyInfo(int code, String d) { }
    public void notifyResult(int id, String dn, int code, String d) { all.add("result " + code); }
    public void notifyEntry(int id, String dn) { all.add("entry " + dn); }
    public void notifyReferral(int id, String url) { all.add("referral " + url); }
    public void notifySearchDone(int id, String dn, int code, String d) { all.add("done " + code); }
    public void notifyPagedResult(int id, String dn, int code, String d, boolean[] stop) {
      all.add("page");
      // Worked example: with stopAfterPages 2, the first page leaves 1 and the search continues,
      // while the second leaves 0 and sets stop[0]. Later pages drive the counter below zero, so
      // it never stops a search again.
      stop[0] = --stopAfterPages == 0;
    }
    /**
     * The oid and the value go into the text as given, so an empty oid shows as two spaces, as in
     * "extended 0  dn:".
     */
    public void notifyExtended(int id, String dn, int code, String d, String oid, byte[] v) { all.add("extended " + code + " " + oid + " " + new String(v)); }
    /**
     * In the transcript, dir is 0 for messages the client sends and 1 for those it receives, as
     * the asserted lines show.
     */
    public void notifyMessage(int dir, String text, String hex) { all.add("message " + dir + " " + text); }
    long count(String prefix) { return all.stream().filter(e -> e.startsWith(prefix)).count(); }
  }

  /** Accepts the test server's certificate and records the listing hooks. */
  static class Client extends LdapClient {
    final List<String> hooks = new ArrayList<>();
    Client(Events events) { super(events, null); }
    @Override public void onSSLServerAuthentication(byte[] c, String subject, String i, String s, boolean[] accept) {
      hooks.add("cert " + subject);
      // Accepting here lets the StartTLS handshake succeed with the self-signed certificate.
      accept[0] = true;
    }
    @Override public void onGroup(String name, String description, String dn) { hooks.add("group " + name + " " + description); }
    @Override public void onGroupMember(String name, String description, String lastLogon, String memberOf, String dn) { hooks.add("member " + name + " " + memberOf); }
    @Override public void onComputer(String name, String os, String lastLogon, int logonCount, String dn) { hooks.add("computer " + name + " " + os + " " + logonCount); }
  }

  /** A SASL bind handler wrapping the JDK's SASL server (password of cn=x: "xpw"); non-NTLM GSS-SPNEGO tokens go to Kerberos. */
  static InMemorySASLBindHandler sasl(String ldapName, String jdkName) {
    return new InMemorySASLBindHandler() {
      public String getSASLMechanismName() { return ldapName; }
      public BindResult processSASLBind(InMemoryRequestHandler h, int id, DN dn, ASN1OctetString creds, List<Control> c) {
        // The connection state keeps the SaslServer between the bind requests of a multi-step
        // exchange, keyed by mechanism name.
        Map<String, Object> state = h.getConnectionState();
        // A bind with no credentials is treated as an empty first token.
        byte[] in = creds == null ? new byte[0] : creds.getValue();
        try {
          // Under GSS-SPNEGO, only tokens that begin with "NTLMSSP" go to the JDK NTLM server;
          // anything else is taken as a Kerberos token. Math.min keeps the check from reading past
          // a token shorter than seven bytes.
          if (ldapName.equals("GSS-SPNEGO") && !new String(in, 0, Math.min(7, in.length)).equals("NTLMSSP")) {
            GSSContext gss = GSSManager.getInstance().createContext((GSSCredential) null);
            // The token is accepted inside kerberosService's subject, so GSS finds the service key
            // from the keytab login.
            byte[] out = Subject.doAs(kerberosService, (PrivilegedExceptionAction<byte[]>) () -> gss.acceptSecContext(in, 0, in.length));
            return new BindResult(id, gss.isEstablished() ? ResultCode.SUCCESS : ResultCode.INVALID_CREDENTIALS, null, null, null, null,
                out == null ? null : new ASN1OctetString(out));
          }
          SaslServer s = (SaslServer) state.get(ldapName);
          if (s == null) {
            String[] user = new String[1];
            // The protocol "ldap" and server name "localhost" match the principal the client is
            // given.
            s = Sasl.createSaslServer(jdkName, "ldap", "localhost", Map.of(), (Callback[] cbs) -> {
              for (Callback cb : cbs) {
                if (cb instanceof NameCallback) user[0] = ((NameCallback) cb).getDefaultName();
                // The password is derived from the name: "cn=cid" drops its first three
                // characters, which gives "cidpw". This works only when the name callback comes
                // before the password callback in the same array.
                if (cb instanceof PasswordCallback) ((PasswordCallback) cb).setPassword((user[0].substring(3) + "pw").toCharArray());
                if (cb instanceof RealmCallback) ((RealmCallback) cb).setText(((RealmCallback) cb).getDefaultText());
                // Every authorization request is granted; no check is made here.
                if (cb instanceof AuthorizeCallback) ((AuthorizeCallback) cb).setAuthorized(true);
              }
            });
            state.put(ldapName, s);
          }
          byte[] out = s.evaluateResponse(in);
          ASN1OctetString reply = out == null ? null : new ASN1OctetString(out);
          // Until the exchange completes, the reply carries the challenge with
          // SASL_BIND_IN_PROGRESS, and the stored server answers the next step.
          if (!s.isComplete()) {
            return new BindResult(id, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null, reply);
          }
          // Removing the finished server makes the next bind on this connection start a new
          // exchange.
          state.remove(ldapName);
          return new BindResult(id, ResultCode.SUCCESS, null, null, null, null, reply);
        } catch (SaslException | GSSException | PrivilegedActionException e) {
          // A failed step also drops the server, so a retry does not continue a broken exchange.
          state.remove(ldapName);
          return new BindResult(id, ResultCode.INVALID_CREDENTIALS, e.getMessage(), null, null, null);
        }
      }
    };
  }

  @BeforeAll
  static void start() throws Exception {
    // Generates a temporary PKCS12 key store and its password, which are loaded below into key
    // managers for a TLS context.
    ObjectPair<File, char[]> keys = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("ldap-test", "PKCS12");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys.getFirst())) {
      store.load(in, keys.getSecond());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, keys.getSecond());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
    // With no schema, the server accepts object classes and attributes such as user, computer,
    // name and logonCount without definitions.
    cfg.setSchema(null);
    // Port 0 picks a free port, read later through getListenPort; the socket factory serves
    // StartTLS on this plain listener.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, tls.getSocketFactory()));
    cfg.addSASLBindHandler(sasl("DIGEST-MD5", "DIGEST-MD5"));
    // The GSS-SPNEGO mechanism is answered by the JDK's NTLM SASL server, with Kerberos tokens
    // diverted inside the handler.
    cfg.addSASLBindHandler(sasl("GSS-SPNEGO", "NTLM"));
    server = new InMemoryDirectoryServer(cfg);
    server.add("dn: " + BASE, "objectClass: domain", "dc: example");
    server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
    for (String name : new String[] {"ann", "bob", "cid", "dee", "eve"}) {
      server.add("dn: cn=" + name + "," + PEOPLE, "objectClass: person", "cn: " + name, "sn: " + name,
          "userPassword: " + name + "pw", "mail: " + name + "@example.com");
    }
    // A referral object; searches that reach it report its ref URL as a referral.
    server.add("dn: ou=elsewhere," + BASE, "objectClass: referral", "objectClass: extensibleObject", "ou: elsewhere",
        "ref: ldap://other.example/ou=x");
    server.add("dn: ou=ad," + BASE, "objectClass: organizationalUnit", "ou: ad");
    server.add("dn: cn=admins,ou=ad," + BASE, "objectClass: group", "name: admins", "description: Admins");
    // zed's memberOf names the admins group, which the group-member listing reports.
    server.add("dn: cn=zed,ou=ad," + BASE, "objectClass: user", "name: zed", "userPassword: zedpw", "memberOf: cn=admins,ou=ad," + BASE);
    server.add("dn: cn=pc1,ou=ad," + BASE, "objectClass: computer", "name: pc1", "operatingSystem: Linux", "logonCount: 7");
    server.startListening();
  }

  @AfterAll
  static void stop() {
    server.shutDown(true);
  }

  static Client client(Events events) throws Exception {
    Client client = new Client(events);
    client.setHost("127.0.0.1");
    client.setRemotePort(server.getListenPort());
    client.setTimeout(5);
    return client;
  }

  /**
   * Opens a fresh client for each call, binds with dn as the bind name, reads the result code,
   * then unbinds. The principal matches the service principal that the Kerberos test exports to
   * its keytab.
   */
  static int bind(String dn, String password, int mechanism, int version) throws Exception {
    Client client = client(new Events());
    client.setProtocol(mechanism);
    client.setVersion(version);
    client.setBaseDn(dn);
    client.setBindPassword(password);
    client.setPrincipal("ldap/localhost");
    client.bind();
    int code = client.getResultCode();
    client.unbind();
    return code;
  }

  @Test
  void simpleBindsAndWrongPassword() throws Exception {
    assertEquals(0, bind("cn=ann," + PEOPLE, "annpw", 0, 2));
    assertEquals(0, bind("cn=bob," + PEOPLE, "bobpw", 0, 3));
    // 49 is LDAP's invalidCredentials.
    assertEquals(49, bind("cn=bob," + PEOPLE, "wrong", 0, 3));
  }

  @Test
  void saslDigestMd5AndNtlmBinds() throws Exception {
    // The SASL identities are bare "cn=" names with no base, which fits the handler's password
    // rule.
    assertEquals(0, bind("cn=cid", "cidpw", 1, 3));
    assertEquals(49, bind("cn=cid", "wrong", 1, 3));
    // cn=dee has no entry directly under the base, so this success can only come through a SASL
    // handler.
    assertEquals(0, bind("cn=dee", "deepw", 2, 3));
  }

  @Test
  void spnegoKerberosBind() throws Exception {
    // The KDC's work directory supplies the krb5.conf used below.
    SimpleKdcServer kdc = KdcLauncher.start();
    File dir = kdc.getWorkDir();
    try {
      kdc.createPrincipal("cn=fox", "foxpw");
      File keytab = new File(dir, "ldap.keytab");
      // The service key goes into a keytab for ldap/localhost, the principal the client names when
      // it binds.
      kdc.createAndExportPrincipals(keytab, "ldap/localhost");
      System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
      // An acceptor-only Krb5LoginModule login from the keytab, with no prompting; storeKey keeps
      // the key in the subject so tokens can be accepted.
      Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", "ldap/localhost",
          "storeKey", "true", "isInitiator", "false", "refreshKrb5Config", "true", "doNotPrompt", "true");
      LoginContext login = new LoginContext("", new Subject(), null, new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
      });
      login.login();
      kerberosService = login.getSubject();
      assertEquals(0, bind("cn=fox", "foxpw", 3, 3));
      // A wrong Kerberos password surfaces as a CalendarException with code 206 rather than as a
      // bind result code.
      assertEquals(206, assertThrows(CalendarException.class, () -> bind("cn=fox", "wrong", 3, 3)).getCode());
    } finally {
      kdc.stop();
      // Clearing the property keeps later tests from picking up this KDC's configuration.
      System.clearProperty("java.security.krb5.conf");
    }
  }

  @Test
  void startTlsBeforeBind() throws Exception {
    Events events = new Events();
    Client client = client(events);
    // The EXPLICIT start mode issues StartTLS before the bind, so the first transcript line is the
    // extended request and the first hook is the certificate check.
    client.setStartMode("EXPLICIT");
    client.setBaseDn("cn=eve," + PEOPLE);
    client.setBindPassword("evepw");
    client.bind();
    assertEquals(0, client.getResultCode());
    assertTrue(client.hooks.get(0).startsWith("cert CN="));
    assertEquals("message 0 extendedReq(1)", events.all.get(0));
    client.search("cn=eve");
    assertTrue(events.all.contains("entry cn=eve," + PEOPLE));
    client.unbind();
  }

  @Test
  void refusedStartTlsFailsTheConnectAndTheNextExtendedRequestWorks() throws Exception {
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
    // This listener has no StartTLS socket factory, so the server refuses the request.
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer plain = new InMemoryDirectoryServer(cfg);
    plain.startListening();
    try {
      Events events = new Events();
      Client client = client(events);
      client.setRemotePort(plain.getListenPort());
      client.setStartMode("EXPLICIT");
      assertEquals(336, assertThrows(CalendarException.class, client::bind).getCode());
      // The client stays usable after the failed connect: the next extended request on it succeeds
      // with code 0.
      client.extended("1.3.6.1.4.1.4203.1.11.3", null);
      assertTrue(events.all.contains("extended 0  dn:"), events.all.toString());
    } finally {
      plain.shutDown(true);
    }
  }

  @Test
  void searchScopeFilterSortLimitsAndReferrals() throws Exception {
    Events events = new Events();
    Client client = client(events);
    client.setBaseDn(PEOPLE);
    // The default scope returns only the base entry itself.
    client.search("objectClass=*");
    assertEquals(List.of("entry " + PEOPLE), events.all.stream().filter(e -> e.startsWith("entry")).toList());

    events.all.clear();
    // Scope 1 returns the entries directly under the base.
    client.setScope(1);
    // Worked example: the filter matches bob, cid, dee and eve. Sorted by descending cn and
    // limited to three, the client gets eve, dee and cid, and the search ends with code 4, LDAP's
    // sizeLimitExceeded.
    client.setSortKeys("-cn");
    client.setSizeLimit(3);
    client.setTimeLimit(10);
    client.getAttributes().clear();
    // Only mail is requested, so each entry carries one attribute, and the client's current values
    // are those of the last entry, cid.
    client.getAttributes().add(new LdapAttribute(client, "mail", null, 0));
    client.search("(|(cn=b*)(cn=c*)(cn=d*)(cn=eve))");
    assertEquals(List.of("entry cn=eve," + PEOPLE, "entry cn=dee," + PEOPLE, "entry cn=cid," + PEOPLE, "done 4"),
        events.all.stream().filter(e -> !e.startsWith("message")).toList());
    assertEquals(1, client.getAttrCount());
    assertEquals("cid@example.com", client.getAttribute("mail"));

    events.all.clear();
    client.setSortKeys("");
    client.setSizeLimit(0);
    // A subtree search from the base reaches the referral object, which comes back as its ref URL.
    client.setScope(2);
    client.setBaseDn(BASE);
    client.search("(ou=*)");
    assertTrue(events.all.contains("referral ldap://other.example/ou=x"));
  }

  @Test
  void pagedSearchStopsAndNextSearchStartsAgain() throws Exception {
    Events events = new Events();
    Client client = client(events);
    client.setBaseDn(PEOPLE);
    client.setScope(1);
    // Worked example: five entries in pages of two. With stopAfterPages 2, the search stops after
    // two pages and four entries.
    client.setPageSize(2);
    events.stopAfterPages = 2;
    client.search("cn=*");
    assertEquals(4, events.count("entry"));
    assertEquals(2, events.count("page"));
    events.all.clear();
    // The next search starts again from the first entry instead of resuming. With the counter past
    // zero, all five entries arrive, with two page callbacks and then done 0.
    client.search("cn=*");
    assertEquals(5, events.count("entry"));
    assertTrue(events.all.get(1).startsWith("entry cn=ann"));
    assertEquals(List.of("page", "page", "done 0"), events.all.stream().filter(e -> e.startsWith("page") || e.startsWith("done")).toList());
  }

  @Test
  void addModifyRenameMoveCompareDelete() throws Exception {
    Events events = new Events();
    Client client = client(events);
    // Binds without a name or a password before the writes below.
    client.bind();
    String dn = "cn=fay," + PEOPLE;
    // Every operation below targets the client's base DN, so the base DN is moved along with each
    // rename and move.
    client.setBaseDn(dn);
    List<Object> attrs = client.getAttributes();
    attrs.add(new LdapAttribute(client, "objectClass", "person".getBytes(), 0));
    attrs.add(new LdapAttribute(client, "cn", "fay".getBytes(), 0));
    attrs.add(new LdapAttribute(client, "sn", "f".getBytes(), 0));
    attrs.add(new LdapAttribute(client, "mail", "f1@x".getBytes(), 0));
    // An attribute with an empty name adds another value to the attribute before it, so mail gets
    // two values.
    attrs.add(new LdapAttribute(client, "", "f2@x".getBytes(), 0));
    client.add();
    attrs.clear();
    // Worked example: operation 1 removes the first mail value and leaves the second, 2 sets
    // description to "new", and 0 adds telephoneNumber 123.
    attrs.add(new LdapAttribute(client, "mail", "f1@x".getBytes(), 1));
    attrs.add(new LdapAttribute(client, "description", "new".getBytes(), 2));
    attrs.add(new LdapAttribute(client, "telephoneNumber", "123".getBytes(), 0));
    client.modify();
    Entry entry = server.getEntry(dn);
    assertArrayEquals(new String[] {"f2@x"}, entry.getAttributeValues("mail"));
    assertEquals("new", entry.getAttributeValue("description"));
    assertEquals("123", entry.getAttributeValue("telephoneNumber"));

    client.rename("cn=gus");
    client.setBaseDn("cn=gus," + PEOPLE);
    client.moveTo("ou=ad," + BASE);
    client.setBaseDn("cn=gus,ou=ad," + BASE);
    attrs.clear();
    attrs.add(new LdapAttribute(client, "mail", "f2@x".getBytes(), 0));
    // The entry still holds the second mail value after the rename and the move, so compare
    // reports 6, LDAP's compareTrue.
    client.compare();
    assertEquals(6, client.getResultCode());
    // Five successful results come first, then the compare's 6.
    assertEquals(List.of("result 0", "result 0", "result 0", "result 0", "result 0", "result 6"),
        events.all.stream().filter(e -> e.startsWith("result")).toList());
    assertNotNull(server.getEntry("cn=gus,ou=ad," + BASE));
    client.delete();
    assertEquals(0, client.getResultCode());
    assertNull(server.getEntry("cn=gus,ou=ad," + BASE));
  }

  @Test
  void extendedAbandonControlsTranscriptAndUnbind() throws Exception {
    Events events = new Events();
    Client client = client(events);
    String zed = "cn=zed,ou=ad," + BASE;
    client.setBaseDn("cn=ann," + PEOPLE);
    client.setBindPassword("annpw");
    // There is no explicit bind here, yet the reply names cn=ann, the base DN and password set
    // just above.
    client.extended("1.3.6.1.4.1.4203.1.11.3", null);
    assertTrue(events.all.contains("extended 0  dn:cn=ann," + PEOPLE), events.all.toString());
    // The value is the encoded payload of the UnboundID password modify request, changing zed's
    // password to zed2; the fresh bind below proves the change.
    client.extended("1.3.6.1.4.1.4203.1.11.1", new PasswordModifyExtendedRequest(zed, "zedpw", "zed2").getValue().getValue());
    assertTrue(events.all.contains("extended 0  "));
    assertEquals(0, bind(zed, "zed2", 0, 3));

    long t = System.nanoTime();
    // Abandon gets no reply, so the call must return well within two seconds.
    client.abandon(99);
    assertTrue(System.nanoTime() - t < 2_000_000_000L);

    // Request controls are given as an OID followed by an optional hex value; the server's
    // response controls can be read back through config.
    client.config("RequestControls=1.2.840.113556.1.4.319 300502010A0400 2.16.840.1.113730.3.4.2");
    client.setBaseDn(BASE);
    client.setScope(2);
    client.search("ou=elsewhere");
    assertTrue(events.all.contains("entry ou=elsewhere," + BASE));
    // The first response control comes back with the same OID and a value that begins like the one
    // sent.
    assertTrue(client.config("ResponseControls").startsWith("1.2.840.113556.1.4.319 3005"));
    // The transcript logs the abandon with the id it was given.
    assertTrue(events.all.contains("message 0 abandonRequest(4) abandonMessageId=\"99\""), events.all.toString());
    assertTrue(events.all.contains("message 1 searchResEntry(5) \"ou=elsewhere," + BASE + "\""));
    client.unbind();
    assertFalse(client.isConnected());
  }

  @Test
  void directoryListingsReachTheHooks() throws Exception {
    Client client = client(new Events());
    client.setBaseDn("ou=ad," + BASE);
    client.setScope(2);
    // Actions 11 to 13 each run one listing under ou=ad that ends in the hooks, and the attribute
    // list is emptied before each one.
    for (int action = 11; action <= 13; action++) {
      client.getAttributes().clear();
      client.perform(action);
    }
    // In order: the group with its description, the user with its memberOf, and the computer with
    // its operating system and logonCount.
    assertEquals(List.of("group admins Admins", "member zed cn=admins,ou=ad," + BASE, "computer pc1 Linux 7"), client.hooks);
  }
}
