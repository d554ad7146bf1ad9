/*
 * Implements the JDBC entry point for MongoDB URLs. It registers itself with DriverManager when
 * the class loads, accepts URLs that begin with either of two prefixes, and turns a URL plus
 * Properties into a MongoDBConnection. connect normalises the Properties keys, writes each known
 * setting into a fresh MongoDBConnectionProperties, and applies the pairs parsed from the URL
 * after them. It then either initializes that settings object or takes a session from the static
 * pool shared by all driver instances. getPropertyInfo builds the list of settings that tools
 * display for a URL, taking current values from the parsed URL first and from the Properties
 * second. Both methods strip the prefix the same way, so each reads a URL identically.
 */
package cdata.jdbc.mongodb;

import GaldeTor.DriverException;
import GaldeTor.MongoDBConnectionProperties;
import GaldeTor.Messages;
import GaldeTor.ConnectionPool;
import GaldeTor.ConnectionStringBuilder;
import GaldeTor.ConnectionPropertyList;
import GaldeTor.MongoDbSettings;
import GaldeTor.SchemaBuilder;
import GaldeTor.DriverBase;
import GaldeTor.ExceptionFormatter;
import GaldeTor.ConnectionProperties;
import GaldeTor.LicenseManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Instances hold no fields of their own, so the only state they share is the static pool. One
 * instance is made in the static block for DriverManager, and getRTK makes one more on each call.
 */
public class MongoDBDriver extends DriverBase implements java.sql.Driver {
    /**
     * Longer of the two accepted prefixes. connect and getPropertyInfo test it before the shorter
     * one, so a URL that matches it is never cut at the shorter prefix's length.
     */
    private static final String cdataUrlPrefix = "jdbc:cdata:mongodb";
    /**
     * Shorter prefix. The tests are startsWith on the lowercased URL, so any URL text that
     * continues straight after these characters also passes. The single character right after the
     * prefix is skipped when the rest is extracted.
     */
    private static final String urlPrefix = "jdbc:mongodb";
    /**
     * One pool shared by every instance of this driver. connect looks entries up by the URL text
     * after the prefix and the Properties given with it.
     */
    protected static ConnectionPool pool = new ConnectionPool("JDBC Driver");

    static {
        // Runs once when the class is loaded. It comes before registration, so the language is set
        // before DriverManager can hand this driver any request.
        Messages.setLanguage("en");
        try {
            // The static block registers a new instance with DriverManager. Any exception is
            // swallowed, so class loading still succeeds, but a failed registration leaves the
            // driver unknown to DriverManager.getConnection for these URLs.
            DriverManager.registerDriver(new MongoDBDriver());
        } catch (Exception e) {
        }
    }

    /**
     * The body is empty, so whatever construction does comes from DriverBase.
     */
    public MongoDBDriver() throws SQLException {
    }

    /**
     * Asks LicenseManager.checkMachineKey for a key for this machine, passing the value 15, this
     * driver's class and a one-element int array. A null result is turned into the empty string,
     * so callers never receive null. An exception from checkMachineKey propagates unchanged.
     */
    public static String getRTK() throws Exception {
        Object ret = null;
        // The throwaway instance is built only for its class object, which is the same object as
        // MongoDBDriver.class.
        String rtk = LicenseManager.checkMachineKey(15, new MongoDBDriver().getClass(), new int[1]);
        return rtk == null?"":rtk;
    }

    public boolean acceptsURL(String url) throws SQLException {
        return url != null && (url.toLowerCase().startsWith(cdataUrlPrefix) ||
                url.toLowerCase().startsWith(urlPrefix));
    }

    /**
     * Overload with no Properties, so every setting comes from the URL or from the defaults
     * applied in the two-argument form.
     */
    public Connection connect(String url) throws SQLException {
        return connect(url, new Properties());
    }

    /**
     * Names of settings that connect sets in addition to the MongoDbSettings table, each with an
     * empty default. A new list is built on every call, so changing the returned list affects
     * nothing else. The names are already lower case, matching the normalised Properties keys they
     * are looked up by.
     */
    private static ArrayList<String> getConnectionPropertyNames() {
        ArrayList connPropertiesList = new ArrayList();
        connPropertiesList.add("allowreadonlycolumnsinupdate");
        connPropertiesList.add("cachecommandtimeout");
        connPropertiesList.add("cacheoptions");
        connPropertiesList.add("cacheprovider");
        connPropertiesList.add("cachetransactionsize");
        connPropertiesList.add("checkpromptmode");
        connPropertiesList.add("clientculture");
        connPropertiesList.add("culture");
        connPropertiesList.add("defaultcolumnsize");
        connPropertiesList.add("enablemultipesyncs");
        connPropertiesList.add("excludeembeddedschemas");
        connPropertiesList.add("executestoredprocforschema");
        connPropertiesList.add("ignoretypeerrors");
        connPropertiesList.add("ignoretypes");
        connPropertiesList.add("includedualtable");
        connPropertiesList.add("limitkeysize");
        connPropertiesList.add("maptoint");
        connPropertiesList.add("maptolongvarchar");
        connPropertiesList.add("maptowvarchar");
        connPropertiesList.add("maximumcolumnsize");
        connPropertiesList.add("maxprecision");
        connPropertiesList.add("oauthtokenleasetime");
        connPropertiesList.add("preloaddatalocation");
        connPropertiesList.add("replaceinvaliddateswithnull");
        connPropertiesList.add("replaceinvalidtypeswithnull");
        connPropertiesList.add("replicateignoredeletederrors");
        connPropertiesList.add("replicateinterval");
        connPropertiesList.add("replicatestartdate");
        connPropertiesList.add("schemacacheduration");
        connPropertiesList.add("sslcert");
        connPropertiesList.add("supportaccesslinkedmode");
        connPropertiesList.add("uppercaseidentifiers");
        connPropertiesList.add("usecacheinaccesslinkedmode");
        return connPropertiesList;
    }

    /**
     * Builds a connection in a fixed sequence: strip the prefix, normalise the Properties keys,
     * apply the table settings with their defaults, apply the extra names, apply the URL pairs,
     * and then pool or initialize. Because later writes come after earlier ones, moving these
     * steps changes which source a setting ends up taking its value from.
     */
    public Connection connect(String url, Properties p) throws SQLException {
        // Per the JDBC Driver contract, a URL this driver does not accept yields null rather than
        // an exception, so DriverManager can go on to other drivers.
        if(!this.acceptsURL(url)) {
            return null;
        } else {
            // Stays empty when the URL is exactly one of the prefixes, so the URL then contributes
            // no pairs beyond what the parser makes of empty text.
            String connectionUrl = "";
            if(url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
                // The rest is taken from the original url, not the lowercased copy, so the case of
                // values such as passwords or database names is kept even though the prefix test
                // ignored case.
                connectionUrl = url.substring(cdataUrlPrefix.length() + 1);
            } else if(url.toLowerCase().startsWith(urlPrefix) && url.length() > urlPrefix.length()) {
                // Worked example: "jdbc:mongodb:Server=h;Port=1" has a 12-character prefix, so
                // substring(13) skips the colon as well and yields "Server=h;Port=1".
                connectionUrl = url.substring(urlPrefix.length() + 1);
            }

            ConnectionProperties cp;
            try {
                // A fresh settings object is made on each call. If its construction fails, the
                // failure is rethrown as DriverException carrying only the message.
                cp = new MongoDBConnectionProperties("JDBC Provider");
            } catch (Exception e) {
                throw new DriverException(e.getMessage());
            }

            // Copies the caller's Properties with keys stripped of spaces and lowercased, so "Auth
            // Database" and "AUTHDATABASE" both become "authdatabase". Values are copied as
            // objects, so an InputStream survives for applyProperty, and the caller's Properties
            // is not modified. When two keys normalise to the same text, whichever the iteration
            // reaches later wins, and that order is not defined.
            Properties props = new Properties();
            // A null p throws NullPointerException here, before the try block, so it is not
            // wrapped in DriverException.
            Iterator nameValuePairs = p.keySet().iterator();

            while(nameValuePairs.hasNext()) {
                // Each key is cast to String, so a Properties holding a non-String key throws
                // ClassCastException here, outside the try, before any setting has been applied.
                String key = (String)nameValuePairs.next();
                props.put(key.replace(" ", "").toLowerCase(), p.get(key));
            }

            try {
                // Each known property is set whether supplied or not, falling back to the default
                // MongoDbSettings lists. For example, Port becomes "27017" and Timeout "60" when
                // absent. The URL values applied below can still override any of them.
                ConnectionPropertyList table = MongoDbSettings.getConnectionProperties();
                // Index i walks the table's names and defaults in step. The setting keeps the
                // table's spelling as its name, while the lookup key is lowercased to match the
                // normalised props.
                for(int i = 0; i < table.size(); ++i) {
                    applyProperty(cp, table.getName(i), props, table.getName(i).toLowerCase(), table.getDefaultValue(i));
                }
                // The extra names are applied after the table, each with an empty default. A name
                // that appears in both places is therefore written twice, and the second write is
                // the later one.
                Iterator extraNames = getConnectionPropertyNames().iterator();

                while(extraNames.hasNext()) {
                    String name = (String)extraNames.next();
                    applyProperty(cp, name, props, name.toLowerCase(), "");
                }

                // Pairs parsed from the URL text after the prefix. A parse failure reaches the
                // catch below and becomes a DriverException.
                Hashtable urlPropsTable = SchemaBuilder.parse(connectionUrl);
                Enumeration keys = urlPropsTable.keys();

                while(keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    // Unlike the Properties keys, URL keys only lose their spaces and keep their
                    // case, and values are trimmed. For example, a key "Auth Database" is set as
                    // "AuthDatabase" and a value " h " as "h".
                    String value = ((String)urlPropsTable.get(key)).trim();
                    cp.set(key.replace(" ", ""), value);
                }

                // Pooling is decided from the merged settings, so it can be switched on from the
                // URL, from the Properties or by a default.
                if(ExceptionFormatter.toBoolean(cp.get("useconnectionpooling"), false)) {
                    // With pooling on, a session the shared pool holds for this URL's settings
                    // replaces the one built above; else the pool initializes the one built above.
                    // The key is the URL's connection string over the defaults, keys in lower
                    // case, followed by the normalised Properties in key order, so calls with the
                    // same URL and different Properties (another User or Password) are looked up
                    // under different keys.
                    cp = pool.get(ConnectionStringBuilder.buildConnectionString(connectionUrl) + new java.util.TreeMap<Object, Object>(props), cp);
                } else {
                    // Without pooling, each call initializes its own settings object and nothing
                    // is shared between the connections it returns.
                    cp.initialize();
                }

                // The connection receives the normalised props rather than the caller's
                // Properties, together with the full original URL, prefix included.
                MongoDBConnection connection = new MongoDBConnection(cp);
                connection.setDriver(this, props);
                connection.setUrl(url);
                return connection;
            } catch (Exception e) {
                throw new DriverException(e.getMessage());
            }
        }
    }

    /**
     * The reported version is fixed at 17.0, whatever the configuration.
     */
    public int getMajorVersion() {
        return 17;
    }

    public int getMinorVersion() {
        return 0;
    }

    /**
     * Returns one DriverPropertyInfo per known setting, in a fixed order from User to Views. A
     * value comes from the URL when its parsed pairs name the setting, otherwise from props under
     * the lowercase key, otherwise from the default written in that block. Unlike connect, this
     * method does not normalise the props keys, so a Properties entry "User" is not found by
     * getProperty("user") and the default is shown instead. URL pairs that name no known setting
     * are dropped from the result.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
        // Both inputs may be null. They become empty Properties and an empty URL; acceptsURL is
        // false for the empty URL, so no parsing happens.
        if(props == null) {
            props = new Properties();
        }
        if(url == null) {
            url = "";
        }

        String connectionUrl = "";
        if(url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
            connectionUrl = url.substring(cdataUrlPrefix.length() + 1);
        } else if(url.toLowerCase().startsWith(urlPrefix) && url.length() > urlPrefix.length()) {
            connectionUrl = url.substring(urlPrefix.length() + 1);
        }

        // Stays empty for a URL this driver does not accept, so every value then comes from props
        // or from the block defaults.
        Hashtable urlProps = new Hashtable();
        // acceptsURL's test, which ignores case, so "JDBC:MONGODB:x" is parsed too.
        if(this.acceptsURL(url)) {
            // A malformed URL that this driver accepts throws DriverException with only the
            // parser's message. A URL it does not accept is never parsed, so it cannot throw here.
            try {
                urlProps = SchemaBuilder.parse(connectionUrl);
            } catch (Exception e) {
                throw new DriverException(e.getMessage());
            }
        }

        // Maps each normalised URL key to a holder with the original key and the trimmed value. A
        // later block completes that holder when its name matches the key.
        Hashtable available = new Hashtable();
        Enumeration urlKeys = urlProps.keys();

        while(urlKeys.hasMoreElements()) {
            String urlKey = (String)urlKeys.nextElement();
            String urlValue = ((String)urlProps.get(urlKey)).trim();
            // Keys lose their spaces and are lowercased, as the lookups below use the lowercased
            // property name. So both "user=x" and "User=x" are found for User.
            // Entries start with no description, required false and no choices, and the block that
            // matches one fills these in.
            available.put(urlKey.replace(" ", "").toLowerCase(), new PropertyInfo(urlKey, urlValue, false, null, null));
        }

        // Entries are appended in the order of the blocks below, and the returned array keeps that
        // order.
        ArrayList propertyList = new ArrayList();
        // Scratch variables shared by all blocks. Each block reassigns name, value, description,
        // choices and required before using them, so no value carries over from the block before.
        String value = "";
        String name = "";
        String description = null;
        name = "User";
        // getProperty treats only String values as present, so a non-String entry under "user"
        // falls back to the default "". Calling toString on the resulting String changes nothing.
        value = props.getProperty("user", "").toString();
        description = "The username used to authenticate with MongoDB.";
        // Splitting "" on "," gives one empty element. The length-1 test below turns that into
        // null, so every setting without a choice list reports null choices instead of an array
        // holding "".
        String[] choices = "".split(",");
        // The required flag is true for User, Password, Server, Port and Database,
        // and false for every other property.
        boolean required = true;
        // When the URL names the setting, its holder is reused: the URL value stands and the props
        // value read above is discarded. The name is reset from the URL's spelling (say "user") to
        // "User".
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            // When the URL does not name the setting, a new holder takes the props value or the
            // default, with the block's description and choices.
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Password";
        // As for User, the Properties key must be exactly "password" in lower case. A "Password"
        // key given only through the Properties shows here as "".
        value = props.getProperty("password", "").toString();
        description = "The password used to authenticate with MongoDB.";
        choices = "".split(",");
        required = true;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Server";
        // Server has no default, so when neither source sets it the entry is required with an
        // empty value.
        value = props.getProperty("server", "").toString();
        description = "The host name or IP address of the server hosting the MongoDB database.";
        choices = "".split(",");
        required = true;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Port";
        // Port shows "27017" when neither the URL nor props sets it. A URL pair for port replaces
        // it, even when the URL value is empty after trimming.
        value = props.getProperty("port", "27017").toString();
        description = "The port for the MongoDB database.";
        choices = "".split(",");
        required = true;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "AuthDatabase";
        value = props.getProperty("authdatabase", "").toString();
        description = "The name of the MongoDB database for authentication.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "AuthMechanism";
        value = props.getProperty("authmechanism", "NONE").toString();
        description = "The authentication mechanism that MongoDB will use to authenticate the connection.";
        // Splitting gives four elements (MONGODB-CR, SCRAM-SHA-1, PLAIN, NONE), so the length test
        // keeps the array. The default "NONE" is one of them.
        choices = "MONGODB-CR,SCRAM-SHA-1,PLAIN,NONE".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "UseSSL";
        // Boolean settings carry their default as the text "false" and report null choices because
        // their choice string is empty. The value is not parsed into a boolean in this method.
        value = props.getProperty("usessl", "false").toString();
        description = "This field sets whether SSL is enabled.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Database";
        value = props.getProperty("database", "").toString();
        description = "The name of the MongoDB database.";
        choices = "".split(",");
        required = true;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "ReplicaSet";
        // The value stays one string; the comma-separated server list is not split here.
        value = props.getProperty("replicaset", "").toString();
        description = "This property allows you to specify multiple servers in addition to the one configured in Server and Port . Specify both a server name and port; separate servers with a comma.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SSLClientCert";
        // Only String values are read, so an InputStream passed under this key in props shows the
        // default "" here, even though connect passes such a stream through unchanged.
        value = props.getProperty("sslclientcert", "").toString();
        description = "The TLS/SSL client certificate store for SSL Client Authentication (2-way SSL).";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SSLClientCertType";
        value = props.getProperty("sslclientcerttype", "").toString();
        description = "The type of key store containing the TLS/SSL client certificate.";
        // Sixteen choices are reported. The default "" is not among them, and no value is checked
        // against the list here.
        choices = "USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_FILE,SSHPUBLIC_KEY_BLOB,P7BFILE,PPKFILE,XMLFILE,XMLBLOB".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SSLClientCertPassword";
        value = props.getProperty("sslclientcertpassword", "").toString();
        description = "The password for the TLS/SSL client certificate.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SSLClientCertSubject";
        // Shows "*" when neither the URL nor props sets it.
        value = props.getProperty("sslclientcertsubject", "*").toString();
        description = "The subject of the TLS/SSL client certificate.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "AutoCache";
        // Shown as the text "false" unless it is set. Its relation to CacheLocation,
        // CacheConnection and CacheProvider appears only in the description and is not checked
        // here.
        value = props.getProperty("autocache", "false").toString();
        description = "Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "CacheConnection";
        value = props.getProperty("cacheconnection", "").toString();
        description = "The connection string for the cache database. Always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "CacheDriver";
        value = props.getProperty("cachedriver", "").toString();
        description = "The database driver to be used to cache data.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "CacheLocation";
        value = props.getProperty("cachelocation", "").toString();
        description = "Specifies the path to the cache when caching to a file.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "CacheMetadata";
        // Like the other boolean-style settings, it is returned as text; "FALSE" or "no" would be
        // shown exactly as given.
        value = props.getProperty("cachemetadata", "false").toString();
        description = "Whether or not to cache the table metadata to a file store.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "CacheQueryResult";
        value = props.getProperty("cachequeryresult", "false").toString();
        description = "With AutoCache set, caches each row read from a SELECT query\'s results. Without this, the provider will attempt to fully replicate the table before executing the actual query against the replication database.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Offline";
        value = props.getProperty("offline", "false").toString();
        description = "Use offline mode to get the data from the cache instead of the live source.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FirewallPassword";
        value = props.getProperty("firewallpassword", "").toString();
        description = "A password used to authenticate to a proxy-based firewall.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FirewallPort";
        // The port is passed as text and not parsed, so a non-numeric value is returned as
        // written.
        value = props.getProperty("firewallport", "").toString();
        description = "The TCP port for a proxy-based firewall.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FirewallServer";
        value = props.getProperty("firewallserver", "").toString();
        description = "The name or IP address of a proxy-based firewall.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FirewallType";
        value = props.getProperty("firewalltype", "NONE").toString();
        description = "The protocol used by a proxy-based firewall.";
        // Four choices (NONE, TUNNEL, SOCKS4, SOCKS5), with the default NONE among them.
        choices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FirewallUser";
        value = props.getProperty("firewalluser", "").toString();
        description = "The user name to use to authenticate with a proxy-based firewall.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Logfile";
        value = props.getProperty("logfile", "").toString();
        description = "A path to the log file.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "MaxLogFileSize";
        // Sizes such as "10MB" are returned as written; no conversion to bytes happens here.
        value = props.getProperty("maxlogfilesize", "").toString();
        description = "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is created in the same folder with the date and time appended to the end.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Verbosity";
        // The default "1" is text, and no range check is applied to this value.
        value = props.getProperty("verbosity", "1").toString();
        description = "The verbosity level that determines the amount of detail included in the log file.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "ConnectOnOpen";
        value = props.getProperty("connectonopen", "false").toString();
        description = "Species whether to connect to the MongoDB when the connection is opened.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FlattenArrays";
        // The description asks for a number, but the value is handled as plain text and its
        // default is empty.
        value = props.getProperty("flattenarrays", "").toString();
        description = "By default, nested arrays are returned as strings of JSON. The FlattenArrays property can be used to flatten the elements of nested arrays into columns of their own. Set FlattenArrays to the number of elements you want to return from nested arrays.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "FlattenObjects";
        // Defaults to "true", unlike most boolean-style settings here, which default to "false".
        value = props.getProperty("flattenobjects", "true").toString();
        description = "By default, nested objects are returned as strings of JSON. When FlattenObjects is set to true, object properties are flattened into columns of their own.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "GenerateSchemaFiles";
        value = props.getProperty("generateschemafiles", "Never").toString();
        description = "Indicates the user preference as to when schemas should be generated and saved.";
        // Three choices (Never, OnUse, OnStart), with the default Never among them.
        choices = "Never,OnUse,OnStart".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Other";
        value = props.getProperty("other", "").toString();
        description = "The other parameters necessary to connect to a data source, such as username and password, when applicable.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "PoolIdleTimeout";
        value = props.getProperty("poolidletimeout", "").toString();
        description = "The allowed idle time for a connection.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "PoolMaxSize";
        // Shows "100" when unset. The value is text, and this method neither reads nor changes the
        // static pool.
        value = props.getProperty("poolmaxsize", "100").toString();
        description = "The maximum connections in the pool.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "PoolWaitTime";
        value = props.getProperty("poolwaittime", "").toString();
        description = "The max seconds to wait for an available connection.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "PseudoColumns";
        value = props.getProperty("pseudocolumns", "").toString();
        description = "Indicates whether or not to include pseudo columns as columns to the table.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "QueryPassthrough";
        // The default is the text "False", capitalised unlike most other defaults here; the text
        // is returned as written.
        value = props.getProperty("querypassthrough", "False").toString();
        description = "This option passes the query to MongoDB as-is.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Readonly";
        value = props.getProperty("readonly", "false").toString();
        description = "You can use this property to enforce read-only access to MongoDB from the provider.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "ReadPreference";
        value = props.getProperty("readpreference", "").toString();
        // The accepted values are listed only in the description. choices stays null because the
        // choice string is empty.
        description = "Set this to a strategy for reading from a replica set. Accepted values are primary, primaryPreferred, secondary, secondaryPreferred, and nearest.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "RowScanDepth";
        // Shows "100" when unset, as text.
        value = props.getProperty("rowscandepth", "100").toString();
        description = "The maximum number of rows to scan to look for the columns available in a table. Set this property to  gain more control over how the provider applies data types to collections.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "RTK";
        value = props.getProperty("rtk", "").toString();
        description = "The runtime key used for licensing.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SlaveOK";
        value = props.getProperty("slaveok", "false").toString();
        description = "This property sets whether the provider is allowed to read from secondary (slave) servers.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SSLServerCert";
        value = props.getProperty("sslservercert", "").toString();
        description = "The certificate to be accepted from the server when connecting using TLS/SSL.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "SupportEnhancedSQL";
        // Defaults to "True", with a capital letter, and is returned as written.
        value = props.getProperty("supportenhancedsql", "True").toString();
        description = "Enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Timeout";
        // Shows "60" when unset; the number is not parsed here.
        value = props.getProperty("timeout", "60").toString();
        description = "The value in seconds until the timeout error is thrown, canceling the operation.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "TypeDetectionScheme";
        // The default "RowScan,Recent" contains a comma but is a value, not a choice list. choices
        // comes from the empty string and is null.
        value = props.getProperty("typedetectionscheme", "RowScan,Recent").toString();
        description = "Comma-separated options for how the provider will scan the data to determine the fields and datatypes in each document collection.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "UseConnectionPooling";
        // connect reads this same setting, after merging all sources, to decide between the shared
        // pool and a direct initialize.
        value = props.getProperty("useconnectionpooling", "false").toString();
        description = "Enables connection pooling.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Location";
        value = props.getProperty("location", "").toString();
        description = "A path to the directory that contains the schema files defining tables, views, and stored procedures.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Tables";
        // The table list stays one comma-separated string and is not split here.
        value = props.getProperty("tables", "").toString();
        description = "Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        name = "Views";
        // Views is the last block, so it is the last element of the returned array.
        value = props.getProperty("views", "").toString();
        description = "Comma-separated list of Views to be listed. For example: Views=ViewsA,ViewsB,ViewsC.";
        choices = "".split(",");
        required = false;
        if(available.containsKey(name.toLowerCase())) {
            PropertyInfo info = (PropertyInfo)available.get(name.toLowerCase());
            info.description = description;
            info.name = name;
            info.required = required;
            info.choices = choices.length == 1?null:choices;
            propertyList.add(info);
        } else {
            propertyList.add(new PropertyInfo(name, value, required, description, choices.length == 1?null:choices));
        }

        // Copies each holder into a java.sql.DriverPropertyInfo, so the private holder type never
        // leaves this method.
        ArrayList result = new ArrayList();

        for(int i = 0; i < propertyList.size(); ++i) {
            PropertyInfo info = (PropertyInfo)propertyList.get(i);
            name = info.name;
            // User and Password are returned with one trailing space, as "User " and "Password ";
            // every other name is returned unchanged. The match ignores case, although every name
            // in the list is already in its canonical spelling by this point.
            if(name.equalsIgnoreCase("user")) {
                name = name + " ";
            } else if(name.equalsIgnoreCase("password")) {
                name = name + " ";
            }

            result.add(this.createPropertyInfo(name, info.value, info.required, info.description, info.choices));
        }

        // Passing a zero-length array makes toArray allocate a DriverPropertyInfo array of the
        // right size.
        return (DriverPropertyInfo[])result.toArray(new DriverPropertyInfo[0]);
    }

    /**
     * Writes one setting from the normalised props, looking it up under the lowercase key. An
     * InputStream value is passed through as an object. Anything else goes through getProperty,
     * which treats only String values as present, so a missing key or a non-String value results
     * in defaultValue being set. For example, with default "d", {"port"="5000"} sets "5000", {}
     * sets "d", and {"port"=Integer 5000} also sets "d".
     */
    private static void applyProperty(ConnectionProperties cp, String name, Properties props, String key, String defaultValue) {
        Object val = props.get(key);
        if(val instanceof InputStream) {
            cp.set(name, val);
        } else {
            cp.set(name, props.getProperty(key, defaultValue).toString());
        }

    }

    /**
     * Builds the JDBC value object from the holder's fields. The value passed to the constructor
     * is replaced immediately afterwards, and a null value stays null.
     */
    private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices) {
        DriverPropertyInfo dpi = new DriverPropertyInfo(name, null);
        dpi.value = value != null?value.toString():null;
        dpi.required = required;
        dpi.description = description;
        dpi.choices = choices;
        return dpi;
    }

    /**
     * Reports the driver as not JDBC compliant, so callers cannot rely on full JDBC API and SQL-92
     * entry-level support.
     */
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * Every call throws the unchecked UnsupportedOperationException, so callers never get a parent
     * logger from this driver.
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Mutable holder used only inside getPropertyInfo, so entries taken from the URL map can be
     * completed in place before conversion.
     */
    private class PropertyInfo {
        /**
         * Holds the key exactly as written in the URL until a matching block replaces it with the
         * canonical setting name.
         */
        public String name;
        /**
         * Holds the trimmed URL value when the entry came from the URL, otherwise the props value
         * or the block's default.
         */
        public String value;
        public boolean required;
        public String description;
        /**
         * Null when the setting has no choice list, which follows from the length-1 test applied
         * in each block.
         */
        public String[] choices;

        public PropertyInfo(String name, String value, boolean required, String description, String[] choices) {
            this.name = name;
            this.value = value;
            this.required = required;
            this.description = description;
            this.choices = choices;
        }
    }
}
