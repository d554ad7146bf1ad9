/*
 * Runs a Kerberos round trip against an in-process KDC. The connection is first run without a
 * login, which must fail with a GSSException whose message is logged. It is then run inside
 * Subject.doAs under ann's Kerberos login, which must store a token in the session under
 * kerberostoken.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GaldeTor.KdcLauncher;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

/** MongoDBConnection.run(): a Kerberos (SPNEGO) token for KerberosSPN, under a Kerberos login. */
class KerberosTokenTest {

  @Test
  void tokenUnderAKerberosLoginAndErrorWithoutOne() throws Exception {
    SimpleKdcServer kdc = KdcLauncher.start();
    File log = File.createTempFile("driver", ".log");
    try {
      kdc.createPrincipal("ann", "annpw");
      // The only service principal, so the token for KerberosSPN=localhost can only be issued for
      // HTTP/localhost.
      kdc.createPrincipal("HTTP/localhost", "servicepw");
      // Points the JVM's Kerberos setup at the KDC's generated config; it is cleared in finally.
      System.setProperty("java.security.krb5.conf", new File(kdc.getWorkDir(), "krb5.conf").getPath());
      MongoDBConnection conn = (MongoDBConnection) DriverManager.getConnection(
          "jdbc:mongodb:Server=127.0.0.1;Port=1;KerberosSPN=localhost;Logfile=" + log.getPath() + ";Verbosity=3");

      // With no Kerberos credentials in the calling context, run throws, and the same message must
      // appear in the log.
      GSSException refused = assertThrows(GSSException.class, conn::run);
      assertTrue(Files.readString(log.toPath()).contains(refused.getMessage()));

      // refreshKrb5Config makes the login module reread the config set above; isInitiator lets ann
      // start contexts.
      Map<String, String> options = Map.of("refreshKrb5Config", "true", "isInitiator", "true");
      LoginContext login = new LoginContext("", new Subject(), callbacks -> {
        for (javax.security.auth.callback.Callback c : callbacks) {
          if (c instanceof NameCallback) {
            ((NameCallback) c).setName("ann");
          } else {
            ((PasswordCallback) c).setPassword("annpw".toCharArray());
          }
        }
      }, new Configuration() {
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
        }
      });
      login.login();
      // The connection is itself the privileged action, so doAs runs conn.run with ann's tickets
      // and it must report true.
      assertEquals(Boolean.TRUE, Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<Boolean>) conn));
      byte[] token = Base64.getDecoder().decode(conn.getSession().getProperty("kerberostoken"));
      // The token is Base64 in the session; a GSS-API initial context token starts with the byte
      // 0x60.
      assertEquals(0x60, token[0] & 0xff);
      assertTrue(Files.readString(log.toPath()).contains("Successfully obtained Kerberos Token. KerberosSPN=localhost"));
      conn.close();
    } finally {
      kdc.stop();
      // Cleared so later tests in the JVM do not pick up this KDC's config.
      System.clearProperty("java.security.krb5.conf");
    }
  }
}
