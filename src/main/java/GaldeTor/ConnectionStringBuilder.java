/*
 * Builds a semicolon-separated "key=value" connection string from a fixed table of defaults merged
 * with the properties parsed out of the given string. All keys are lowercased, so parsed
 * properties replace defaults regardless of case. Properties whose final value is empty are left
 * out of the result. Pair order follows Hashtable enumeration, which is unspecified.
 */
package GaldeTor;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionStringBuilder {

	public static String buildConnectionString(String connectionString)
			throws Exception {
		StringBuilder builder = new StringBuilder();
		// Keys are stored lowercased so that lookups and overrides ignore case; an empty default
		// means the property is omitted unless the caller supplies a value.
		Hashtable<String, String> defaults = new Hashtable<String, String>();
		defaults.put("AuthDatabase".toLowerCase(), "");
		defaults.put("AuthMechanism".toLowerCase(), "NONE");
		defaults.put("AutoCache".toLowerCase(), "false");
		defaults.put("CacheConnection".toLowerCase(), "");
		defaults.put("CacheDriver".toLowerCase(), "");
		defaults.put("CacheLocation".toLowerCase(), "");
		defaults.put("CacheMetadata".toLowerCase(), "false");
		defaults.put("CacheQueryResult".toLowerCase(), "false");
		defaults.put("ConnectOnOpen".toLowerCase(), "false");
		defaults.put("Database".toLowerCase(), "");
		defaults.put("FirewallPassword".toLowerCase(), "");
		defaults.put("FirewallPort".toLowerCase(), "");
		defaults.put("FirewallServer".toLowerCase(), "");
		defaults.put("FirewallType".toLowerCase(), "NONE");
		defaults.put("FirewallUser".toLowerCase(), "");
		defaults.put("FlattenArrays".toLowerCase(), "");
		defaults.put("FlattenObjects".toLowerCase(), "true");
		defaults.put("GenerateSchemaFiles".toLowerCase(), "Never");
		defaults.put("Location".toLowerCase(), "");
		defaults.put("Logfile".toLowerCase(), "");
		defaults.put("MaxLogFileSize".toLowerCase(), "");
		defaults.put("Offline".toLowerCase(), "false");
		defaults.put("Other".toLowerCase(), "");
		defaults.put("Password".toLowerCase(), "");
		defaults.put("PoolIdleTimeout".toLowerCase(), "");
		defaults.put("PoolMaxSize".toLowerCase(), "100");
		defaults.put("PoolWaitTime".toLowerCase(), "");
		defaults.put("Port".toLowerCase(), "27017");
		defaults.put("PseudoColumns".toLowerCase(), "");
		defaults.put("QueryPassthrough".toLowerCase(), "False");
		defaults.put("Readonly".toLowerCase(), "false");
		defaults.put("ReadPreference".toLowerCase(), "");
		defaults.put("ReplicaSet".toLowerCase(), "");
		defaults.put("RowScanDepth".toLowerCase(), "100");
		defaults.put("RTK".toLowerCase(), "");
		defaults.put("Server".toLowerCase(), "");
		defaults.put("SlaveOK".toLowerCase(), "false");
		defaults.put("SSLClientCert".toLowerCase(), "");
		defaults.put("SSLClientCertPassword".toLowerCase(), "");
		defaults.put("SSLClientCertSubject".toLowerCase(), "*");
		defaults.put("SSLClientCertType".toLowerCase(), "");
		defaults.put("SSLServerCert".toLowerCase(), "");
		defaults.put("SupportEnhancedSQL".toLowerCase(), "True");
		defaults.put("Tables".toLowerCase(), "");
		defaults.put("Timeout".toLowerCase(), "60");
		defaults.put("TypeDetectionScheme".toLowerCase(),
				"RowScan,Recent");
		defaults.put("UseConnectionPooling".toLowerCase(), "false");
		defaults.put("User".toLowerCase(), "");
		defaults.put("UseSSL".toLowerCase(), "false");
		defaults.put("Verbosity".toLowerCase(), "1");
		defaults.put("Views".toLowerCase(), "");
		// Parse the properties given in the connection string.
		Hashtable<String, String> schemaProps = SchemaBuilder
				.parse(connectionString);
		// Each parsed key replaces its default. Two parsed keys that differ only in case collapse
		// into one entry, and whichever is enumerated last wins.
		Enumeration keys = schemaProps.keys();
		// Override the defaults with the parsed properties.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) schemaProps.get(key);
			// Hashtable rejects null values, so a null value from the parsed table would throw
			// NullPointerException here.
			defaults.put(key.toLowerCase(), value);
		}

		// Create connection string from the merged property set.
		keys = defaults.keys();
		// This is a second pass over the merged table. For example, a parsed entry "PORT"="1234"
		// was stored under "port" and replaced "27017", so the output holds "port=1234".
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) defaults.get(key);
			// Skip options with empty values.
			if ((null == value) || (0 == value.length())) {
				continue;
			}

			// Add property to the connection string.
			if (builder.length() > 0) {
				// The separator goes only between pairs, so the result has no leading or trailing
				// ';' and is "" when every value is empty.
				builder.append(";");
			}
			builder.append(key).append("=").append(value);
		}
		// Return constructed string.
		return builder.toString();
	}
}
