/*
 * Holds English message and help texts as constants and maps each of them, through a table built
 * in the constructor, to the text that is shown. translate looks a message up only when the
 * category equals MessageFormatter.DEFAULT_CATEGORY. For any other category, or a message with no
 * table entry, it returns the message unchanged. The static format and createException helpers
 * hand the shared INSTANCE to MessageFormatter as the translator, and messageOf just returns the
 * throwable's own message.
 */
package GaldeTor;

import java.util.Hashtable;

public class MessageResources implements MessageTranslator {
	/**
	 * Labels.
	 */

	// Errors and status messages.
	public static final String ERROR_READ_BYTES = "Cannot read bytes from the stream.";
	/**
	 * Keys in the table are these exact strings, so any edit here must be made to the matching put
	 * in the constructor as well, or lookup misses and the English text is shown unchanged.
	 */
	public static final String ERROR_WRITE_BYTES = "Cannot write bytes to the stream.";
	/**
	 * Translated to different wording: "The request operation is timeout."
	 */
	public static final String ERROR_TIMEOUT = "The request operation timed out.";
	/**
	 * Shown as "The operation is not supported."
	 */
	public static final String ERROR_UNSUPPORTED = "This operation is not supported.";
	/**
	 * The translation keeps the same {0} and {1} placeholders in the same order.
	 */
	public static final String ERROR_PROTOCOL_UNSUPPORTED = "The {0} protocol is not supported in this version of {1}.";
	/**
	 * Two placeholders, a path in quotes and then an error text; the translation keeps both.
	 */
	public static final String ERROR_LOG_WRITE = "The remoting server can't write to the log file at '{0}'. Error: {1}.";
	public static final String ERROR_EMPTY_CONNECTION_STRING = "The connection string cannot be empty.";
	/**
	 * The database name goes in brackets and is followed by a second placeholder; the translation
	 * is identical.
	 */
	public static final String ERROR_DATABASE_CONNECTION_STRING = "The database [{0}] connection string is {1}.";
	/**
	 * Shown with its words reordered as "Test connection successful."
	 */
	public static final String MSG_CONNECTION_TEST_OK = "Connection test successful.";
	/**
	 * Two placeholders; the text before "running" comes from {0}.
	 */
	public static final String MSG_SERVER_RUNNING_ON_PORT = "{0} running on port {1}.";
	public static final String MSG_SERVER_STARTING = "{0} remoting server is starting.";
	public static final String MSG_LOCAL_PORT = "Local port: {0}.";
	public static final String ERROR_GENERIC = "Error: {0}";
	/**
	 * Shown as "could not be started" in place of "cannot be started".
	 */
	public static final String ERROR_DAEMON_START = "The remoting daemon cannot be started.";

	// Command line options help.
	public static final String HELP_HELP = "Display this help and exit.";
	/**
	 * The two halves are joined at compile time, and the joined string must equal the single
	 * literal key in the constructor, including the space where the halves meet.
	 */
	public static final String HELP_DATABASE = "The database that clients will use to connect. If multiple databases are specified in the config file, " +
	                                           "connections are allowed to only the database specified on the command line.";
	/**
	 * The space at the end of the first half is what makes the joined text match its table key.
	 */
	public static final String HELP_USER = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is " +
	                                       "specified on the command line, then only that user is given access.";
	/**
	 * Like the other split texts, the joined value must match the constructor key character for
	 * character.
	 */
	public static final String HELP_PASSWORD = "The password for the user specified with the user option. If both user and password are " +
	                                           "set on the command line, the users section in the config file is ignored.";
	/**
	 * The key keeps the two spaces after "surfaced.", so removing one here would break the lookup.
	 */
	public static final String HELP_CONNECTION_STRING = "The connection string used to connect to the data source being surfaced.  If no " +
	                                                    "connection string is specified on the command line, the connection string is read from the config file.";
	/**
	 * The default port appears only in this text; nothing in this class applies it.
	 */
	public static final String HELP_PORT = "The port number to use to listen for TCP/IP connections. The default is 3306.";
	public static final String HELP_MAX_CONNECTIONS = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";
	public static final String HELP_SESSION_TIMEOUT = "The session timeout time in seconds. The default is 20.";
	/**
	 * This text has no table entry, so translate returns it as is.
	 */
	public static final String HELP_INACTIVITY_TIMEOUT = "The client inactivity timeout time in seconds. The default is 7200.";
	/**
	 * Shown without "the" before "configuration".
	 */
	public static final String HELP_CONFIG_FILE = "The path of the configuration file for the daemon.";
	/**
	 * Shown with a colon after "The options are".
	 */
	public static final String HELP_PROTOCOL = "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.";
	public static final String HELP_LOG_FILE = "The path of the logfile.";
	/**
	 * Shown with a comma in place of "or" between the two levels.
	 */
	public static final String HELP_VERBOSITY = "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.";
	public static final String HELP_TEST_DATABASE = "The database to test the connection with. If this property is not specified, the default database is used.";
	public static final String HELP_NODE_ID = "Displays the NodeId of this machine.";
	/**
	 * This text has no table entry either and passes through unchanged.
	 */
	public static final String HELP_BUILD_NUMBER = "Displays the build number of this JDBC driver.";
	public static final String HELP_VERSION = "Displays the version of the driver.";
	public static final String HELP_LICENSE = "Installs the license on this machine. This option will prompt you for the type of license and other details.";
	public static final String HELP_INSTALL_SERVICE = "Install remoting service.";
	public static final String HELP_UNINSTALL_SERVICE = "Uninstall remoting service.";

	// Remoting server tracing.
	public static final String MSG_INCOMING_CONNECTION = "Incoming connection request from {0}:{1}.";
	/**
	 * Three placeholders, and the last two are joined by a colon; the translation keeps the same
	 * form.
	 */
	public static final String MSG_USER_CONNECTED = "User {0} connected from {1}:{2}.";
	public static final String ERROR_DSN_MISSING = "The DSN '{0}' does not exist.";

	/**
	 * Three placeholders, with {2} followed by "ms".
	 */
	public static final String MSG_QUERY_RESULT = "The {0} successful: {1} results ({2} ms).";
	/**
	 * Shown as "The query fails, the reason is '{0}'."
	 */
	public static final String ERROR_QUERY_FAILED = "The query failed: '{0}'.";
	public static final String ERROR_DATABASE_MISSING = "The database '{0}' doesn't exist.";
	public static final String ERROR_INVALID_OPERATION = "Invalid operation.";

	/**
	 * Shared instance that format and createException pass to MessageFormatter.
	 */
	public static MessageResources INSTANCE = new MessageResources();

	/**
	 * Maps English text to display text; it is filled once, in the constructor, and never changed
	 * afterwards.
	 */
	private Hashtable<String, String> translations = null;

	// Maps each message to its display text.
	protected MessageResources() {
		// Each put uses a literal key that must equal one of the constants above; entries whose
		// value equals the key still exist so the lookup finds them.
		translations = new Hashtable<String, String>();
		translations.put("Cannot read bytes from the stream.", "Cannot read bytes from the stream.");
		translations.put("Cannot write bytes to the stream.", "Cannot write bytes to the stream.");
		translations.put("The request operation timed out.", "The request operation is timeout.");
		translations.put("This operation is not supported.", "The operation is not supported.");
		translations.put("The {0} protocol is not supported in this version of {1}.", "The {0} protocol is not supported in this version of {1}.");
		translations.put("The remoting server can't write to the log file at '{0}'. Error: {1}.", "The remoting server can't write to the log file at '{0}'. Error: {1}.");
		translations.put("The connection string cannot be empty.", "The connection string cannot be empty.");
		translations.put("The database [{0}] connection string is {1}.", "The database [{0}] connection string is {1}.");
		translations.put("Connection test successful.", "Test connection successful.");
		translations.put("{0} running on port {1}.", "{0} running on port {1}.");
		translations.put("{0} remoting server is starting.", "{0} remoting server is starting.");
		translations.put("Local port: {0}.", "Local port: {0}.");
		translations.put("Error: {0}", "Error: {0}");
		translations.put("The remoting daemon cannot be started.", "The remoting daemon could not be started.");
		translations.put("Display this help and exit.", "Display this help and exit.");
		// The long help texts are split over lines only for layout; key and value are each one
		// literal.
		translations
		        .put(
		                "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.",
		                "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
		translations
		        .put(
		                "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.",
		                "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
		translations
		        .put(
		                "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.",
		                "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
		translations
		        .put(
		                "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.",
		                "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
		translations.put("The port number to use to listen for TCP/IP connections. The default is 3306.", "The port number to use to listen for TCP/IP connections. The default is 3306.");
		translations.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.", "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
		translations.put("The session timeout time in seconds. The default is 20.", "The session timeout time in seconds. The default is 20.");
		translations.put("The path of the configuration file for the daemon.", "The path of configuration file for the daemon.");
		// One of the entries whose value differs from its key only in punctuation.
		translations.put("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.", "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
		translations.put("The path of the logfile.", "The path of the logfile.");
		translations.put("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.", "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
		translations.put("The database to test the connection with. If this property is not specified, the default database is used.", "The database to test the connection with. If this property is not specified, the default database is used.");
		translations.put("Displays the NodeId of this machine.", "Displays the NodeId of this machine.");
		translations.put("Displays the version of the driver.", "Displays the version of the driver.");
		translations.put("Installs the license on this machine. This option will prompt you for the type of license and other details.",
		        "Installs the license on this machine. This option will prompt you for the type of license and other details.");
		translations.put("Install remoting service.", "Install remoting service.");
		translations.put("Uninstall remoting service.", "Uninstall remoting service.");
		// Shown with a colon after "from".
		translations.put("Incoming connection request from {0}:{1}.", "Incoming connection request from: {0}:{1}.");
		translations.put("User {0} connected from {1}:{2}.", "User {0} connected from {1}:{2}.");
		translations.put("The query failed: '{0}'.", "The query fails, the reason is '{0}'.");
		translations.put("The {0} successful: {1} results ({2} ms).", "The {0} successful: {1} results ({2} ms).");
		translations.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
		translations.put("The database '{0}' doesn't exist.", "The database '{0}' doesn't exist.");
		translations.put("Invalid operation.", "Invalid operation.");
	}

	@Override
	public String translate(final String category, final String message) {
		String result = message;

		// equals is called on category, so a null category throws NullPointerException.
		if (category.equals(MessageFormatter.DEFAULT_CATEGORY)) {
			final String translated = translations.get(message);
			// A missing key gives null from the Hashtable, and the original message is kept.
			if (translated != null) {
				result = translated;
			}
		}

		return result;
	}

	/**
	 * Formats a message with params.
	 */
	static public String format(final String pattern, final Object... args) {
		// Goes through MessageFormatter with INSTANCE as translator, so a pattern with a table
		// entry is shown in its translated form.
		return MessageFormatter.format(INSTANCE, pattern, args);
	}

	/**
	 * Creates a DecodeException with formatted message.
	 */
	static public DecodeException createException(final String category, final String message, final Object... args) {
		// Same routing as format, with category passed on for the translate check.
		return MessageFormatter.createException(INSTANCE, category, message, args);
	}

	/**
	 * Gets message of an exception.
	 */
	static public String messageOf(final Throwable throwable) {
		// Returns getMessage, which is null for a throwable created without a message.
		return throwable.getMessage();
	}

}
