/*
 * Checks two rules of the driver's connect. First, a session holds the default from
 * getPropertyInfo for every listed property unless the caller sets it. Second, pooled sessions are
 * keyed by the settings the URL yields, not by its literal text. The second test connects, closes,
 * then reconnects to see whether the same session object comes back.
 */
package cdata.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** connect's property table (MongoDbSettings) and the pool's key (ConnectionStringBuilder). */
class DriverDefaultsTest {

  @Test
  void connectTakesItsDefaultsFromTheSettingsTable() throws Exception {
    MongoDBDriver driver = new MongoDBDriver();
    Properties p = new Properties();
    // The name is written with spaces, yet the loop expects the value under RowScanDepth, so this
    // also relies on connect normalising property names.
    p.setProperty("Row Scan Depth", "5");
    try (MongoDBConnection conn = (MongoDBConnection) driver.connect("jdbc:mongodb:Server=127.0.0.1", p)) {
      // Every property getPropertyInfo lists has that default in the session, unless given.
      for (DriverPropertyInfo info : driver.getPropertyInfo(null, null)) {
        // Names are trimmed before lookup, so padding in the table's names cannot cause a false
        // mismatch.
        String name = info.name.trim();
        // Only the two values the caller gave differ from the table: RowScanDepth from the
        // properties and Server from the URL.
        String expected = name.equals("RowScanDepth") ? "5" : name.equals("Server") ? "127.0.0.1" : info.value;
        assertEquals(expected, conn.getSession().getProperty(name), name);
      }
    }
  }

  @Test
  void poolKeyIsTheConnectionStringOverTheDefaults() throws Exception {
    MongoDBDriver driver = new MongoDBDriver();
    // Pooling is on, so close returns this session to the pool instead of discarding it.
    MongoDBConnection first = (MongoDBConnection) driver.connect("jdbc:mongodb:Server=127.0.0.1;Port=1;Database=pooled;UseConnectionPooling=true");
    Object session = first.getSession();
    first.close();
    // Keys in another case and order, and a default written out: the same settings, the same session.
    MongoDBConnection second = (MongoDBConnection) driver.connect("jdbc:mongodb:database=pooled; useconnectionpooling=true;port=1;Timeout=60;SERVER=127.0.0.1");
    // Only Port differs (2 against 1), so its key differs and it must get a session of its own.
    MongoDBConnection other = (MongoDBConnection) driver.connect("jdbc:mongodb:Server=127.0.0.1;Port=2;Database=pooled;UseConnectionPooling=true");
    assertSame(session, second.getSession());
    assertNotSame(second.getSession(), other.getSession());
    second.close();
    other.close();
  }
}
