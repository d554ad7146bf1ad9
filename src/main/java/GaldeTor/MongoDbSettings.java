/*
 * Supplies three pieces of static metadata, each from its own method with no state shared between
 * them. getConnectionProperties lays out every connection property as seven consecutive strings in
 * one flat list and hands the resulting array to ConnectionPropertyList. isSupportedFeature
 * answers name lookups against a table of lower-case feature names. getOperators returns the
 * filter operator strings. The feature and operator tables are built once and then reused, while
 * the property list is rebuilt on every call. None of the methods depend on another having run
 * first.
 */
package GaldeTor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Static metadata for the MongoDB connection: the connection property table, the lower-case names
 * of supported features, and the filter operators. The feature table is built on first use
 * under the class lock, so no caller sees it before it is filled. The operator table is built
 * without synchronization, so two threads calling at once may each build one. Both builds hold
 * the same entries.
 */
public class MongoDbSettings
{
  /**
   * Stays null until the first getOperators call. After that, every call returns this same array
   * instance, so all callers share its contents.
   */
  private static String[] operators = null;

  /**
   * Builds a fresh list and array on each call with nothing cached, so each caller gets its own
   * ConnectionPropertyList. Its size is 51 records of 7 strings, 357 in all, and it changes
   * whenever a record is added or removed here.
   */
  public static ConnectionPropertyList getConnectionProperties()
  {
    // Each record is exactly seven adds, always in this order: name, description, type ("String"
    // or "Boolean"), comma-separated allowed values or empty, default value or empty, category or
    // empty, and a closing "true" or "false". Adding or removing a single string shifts every
    // later record out of step.
    List<String> props = new ArrayList<String>();
    // First record traced: name "Auth Database", type "String", no allowed values, empty default,
    // category "Authentication", last field "false".
    props.add("Auth Database");
    props.add("The name of the MongoDB database for authentication.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Authentication");
    props.add("false");
    props.add("Auth Mechanism");
    props.add("The authentication mechanism that MongoDB will use to authenticate the connection.");
    props.add("String");
    // Allowed values are one comma-joined string, here four choices. The default on the next line,
    // "NONE", is one of them.
    props.add("MONGODB-CR,SCRAM-SHA-1,PLAIN,NONE");
    props.add("NONE");
    props.add("Authentication");
    props.add("false");
    props.add("Auto Cache");
    props.add("Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("Caching");
    props.add("false");
    props.add("Cache Connection");
    props.add("The connection string for the cache database. Always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Caching");
    props.add("false");
    props.add("Cache Driver");
    props.add("The database driver to be used to cache data.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Caching");
    props.add("false");
    props.add("Cache Location");
    props.add("Specifies the path to the cache when caching to a file.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Caching");
    props.add("false");
    props.add("Cache Metadata");
    props.add("Whether or not to cache the table metadata to a file store.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("Caching");
    props.add("false");
    props.add("Cache Query Result");
    props.add("With AutoCache set, caches each row read from a SELECT query's results. Without this, the provider will attempt to fully replicate the table before executing the actual query against the replication database.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("Caching");
    props.add("false");
    props.add("Connect On Open");
    props.add("Species whether to connect to the MongoDB when the connection is opened.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    // An empty category is allowed, as for this record and several others below.
    props.add("");
    props.add("false");
    props.add("Database");
    props.add("The name of the MongoDB database.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Database");
    props.add("true");
    props.add("Firewall Password");
    props.add("A password used to authenticate to a proxy-based firewall.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Firewall");
    props.add("false");
    props.add("Firewall Port");
    props.add("The TCP port for a proxy-based firewall.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Firewall");
    props.add("false");
    props.add("Firewall Server");
    props.add("The name or IP address of a proxy-based firewall.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Firewall");
    props.add("false");
    props.add("Firewall Type");
    props.add("The protocol used by a proxy-based firewall.");
    props.add("String");
    props.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    props.add("NONE");
    props.add("Firewall");
    props.add("false");
    props.add("Firewall User");
    props.add("The user name to use to authenticate with a proxy-based firewall.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Firewall");
    props.add("false");
    props.add("Flatten Arrays");
    props.add("By default, nested arrays are returned as strings of JSON. The FlattenArrays property can be used to flatten the elements of nested arrays into columns of their own. Set FlattenArrays to the number of elements you want to return from nested arrays.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Flatten Objects");
    props.add("By default, nested objects are returned as strings of JSON. When FlattenObjects is set to true, object properties are flattened into columns of their own.");
    props.add("Boolean");
    props.add("");
    props.add("true");
    props.add("");
    props.add("false");
    props.add("Generate Schema Files");
    props.add("Indicates the user preference as to when schemas should be generated and saved.");
    props.add("String");
    props.add("Never,OnUse,OnStart");
    props.add("Never");
    props.add("");
    props.add("false");
    props.add("Location");
    props.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Schema");
    props.add("false");
    props.add("Logfile");
    props.add("A path to the log file.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Logging");
    props.add("false");
    props.add("Max Log File Size");
    props.add("A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Logging");
    props.add("false");
    props.add("Offline");
    props.add("Use offline mode to get the data from the cache instead of the live source.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("Caching");
    props.add("false");
    props.add("Other");
    props.add("The other parameters necessary to connect to a data source, such as username and password, when applicable.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Password");
    props.add("The password used to authenticate with MongoDB.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Authentication");
    props.add("true");
    props.add("Pool Idle Timeout");
    props.add("The allowed idle time for a connection.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Pool Max Size");
    props.add("The maximum connections in the pool.");
    props.add("String");
    props.add("");
    props.add("100");
    props.add("");
    props.add("false");
    props.add("Pool Wait Time");
    props.add("The max seconds to wait for an available connection.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Port");
    props.add("The port for the MongoDB database.");
    props.add("String");
    props.add("");
    // Numeric settings such as this port are held as text with type "String". Nothing here parses
    // or range-checks them.
    props.add("27017");
    props.add("Authentication");
    props.add("true");
    props.add("Pseudo Columns");
    props.add("Indicates whether or not to include pseudo columns as columns to the table.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Query Passthrough");
    props.add("This option passes the query to MongoDB as-is.");
    props.add("Boolean");
    props.add("");
    props.add("False");
    props.add("");
    props.add("false");
    props.add("Readonly");
    props.add("You can use this property to enforce read-only access to MongoDB from the provider.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("");
    props.add("false");
    props.add("Read Preference");
    props.add("Set this to a strategy for reading from a replica set. Accepted values are primary, primaryPreferred, secondary, secondaryPreferred, and nearest.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Replica Set");
    props.add("This property allows you to specify multiple servers in addition to the one configured in Server and Port . Specify both a server name and port; separate servers with a comma.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Database");
    props.add("false");
    props.add("Row Scan Depth");
    props.add("The maximum number of rows to scan to look for the columns available in a table. Set this property to  gain more control over how the provider applies data types to collections.");
    props.add("String");
    props.add("");
    props.add("100");
    props.add("");
    props.add("false");
    props.add("RTK");
    props.add("The runtime key used for licensing.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Server");
    props.add("The host name or IP address of the server hosting the MongoDB database.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Authentication");
    props.add("true");
    props.add("Slave OK");
    props.add("This property sets whether the provider is allowed to read from secondary (slave) servers.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("");
    props.add("false");
    props.add("SSL Client Cert");
    props.add("The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).");
    props.add("String");
    props.add("");
    props.add("");
    props.add("SSL");
    props.add("false");
    props.add("SSL Client Cert Password");
    props.add("The password for the TLS/SSL client certificate.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("SSL");
    props.add("false");
    props.add("SSL Client Cert Subject");
    props.add("The subject of the TLS/SSL client certificate.");
    props.add("String");
    props.add("");
    props.add("*");
    props.add("SSL");
    props.add("false");
    props.add("SSL Client Cert Type");
    props.add("The type of key store containing the TLS/SSL client certificate.");
    props.add("String");
    props.add("USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB");
    // This record has an allowed-values list but an empty default. Every other record with a list
    // has a default taken from that list.
    props.add("");
    props.add("SSL");
    props.add("false");
    props.add("SSL Server Cert");
    props.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("");
    props.add("false");
    props.add("Support Enhanced SQL");
    props.add("Enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.");
    props.add("Boolean");
    props.add("");
    props.add("True");
    props.add("");
    props.add("false");
    props.add("Tables");
    props.add("Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Schema");
    props.add("false");
    props.add("Timeout");
    props.add("The value in seconds until the timeout error is thrown, canceling the operation.");
    props.add("String");
    props.add("");
    props.add("60");
    props.add("");
    props.add("false");
    props.add("Type Detection Scheme");
    props.add("Comma-separated options for how the provider will scan the data to determine the fields and datatypes in each document collection.");
    props.add("String");
    props.add("");
    // The default here is itself a comma-separated pair, "RowScan,Recent", while the
    // allowed-values field is empty.
    props.add("RowScan,Recent");
    props.add("");
    props.add("false");
    props.add("Use Connection Pooling");
    props.add("Enables connection pooling.");
    props.add("String");
    props.add("");
    props.add("false");
    props.add("");
    props.add("false");
    // "User" sits between "Use Connection Pooling" and "Use SSL" because records are ordered by
    // name with case and spaces ignored. The same rule puts "Readonly" before "Read Preference".
    props.add("User");
    props.add("The username used to authenticate with MongoDB.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Authentication");
    props.add("true");
    props.add("Use SSL");
    props.add("This field sets whether SSL is enabled.");
    props.add("Boolean");
    props.add("");
    props.add("false");
    props.add("Authentication");
    props.add("false");
    props.add("Verbosity");
    props.add("The verbosity level that determines the amount of detail included in the log file.");
    props.add("String");
    props.add("");
    props.add("1");
    props.add("Logging");
    props.add("false");
    props.add("Views");
    props.add("Comma-separated list of Views to be listed. For example: Views=ViewsA,ViewsB,ViewsC.");
    props.add("String");
    props.add("");
    props.add("");
    props.add("Schema");
    props.add("false");
    // The presized array receives all 357 strings in insertion order. Position i / 7 gives the
    // record, and i % 7 gives the field within it.
    return new ConnectionPropertyList(props.toArray(new String[props.size()]));
  }

  /**
   * Stays null until the first isSupportedFeature call and is never reset after that. Every stored
   * value is true, and only whether a key is present is ever read.
   */
  private static Hashtable<String, Boolean> supportedFeatures = null;
  /**
   * Lower-cases the argument and checks it against the keys, which are all lower case. Unknown
   * names return false, and a null name fails on toLowerCase with a NullPointerException.
   */
  public static synchronized boolean isSupportedFeature(String featureName)
  {
    if (supportedFeatures == null) {
      supportedFeatures = new Hashtable<String, Boolean>();
      supportedFeatures.put("bulkinsert",true);
      supportedFeatures.put("bulkupdate",true);
      supportedFeatures.put("bulkdelete",true);
      supportedFeatures.put("innerjoins",true);
      supportedFeatures.put("aggs",true);
      supportedFeatures.put("count",true);
      supportedFeatures.put("distinct",true);
      supportedFeatures.put("countdistinct",true);
      supportedFeatures.put("orderby",true);
      supportedFeatures.put("offset",true);
      supportedFeatures.put("limit",true);
      supportedFeatures.put("like",true);
      supportedFeatures.put("groupby",true);
      supportedFeatures.put("having",true);
      supportedFeatures.put("jsonextract",true);
      supportedFeatures.put("xmlextract",true);
      supportedFeatures.put("select",true);
      supportedFeatures.put("insert",true);
      supportedFeatures.put("update",true);
      supportedFeatures.put("delete",true);
    }

    // Example: "OrderBy" becomes "orderby", which is a key, so the result is true. "Joins" becomes
    // "joins", which is not a key (only "innerjoins" is), so the result is false.
    return supportedFeatures.containsKey(featureName.toLowerCase());
  }

  public static String[] getOperators() {
    // The null check and the build run without a lock. Once the field is set, later calls skip
    // straight to the return.
    if (MongoDbSettings.operators == null) {
      // This local list shadows the static field of the same name. The field is therefore written
      // only through the class-qualified name below.
      List<String> operators = new ArrayList<String>();
      operators.add("=");
      operators.add(">");
      operators.add("<");
      operators.add(">=");
      operators.add("<=");
      operators.add("<>");
      operators.add("!=");
      operators.add("LIKE");
      operators.add("IN");
      operators.add("NOT IN");
      operators.add("AND");
      operators.add("OR");
      // The field is assigned only after the complete 12-element array exists. Callers reach it
      // through the return below and never see the list while it is being filled.
      MongoDbSettings.operators = operators.toArray(new String[0]);
    }
    return MongoDbSettings.operators;
  }
}
