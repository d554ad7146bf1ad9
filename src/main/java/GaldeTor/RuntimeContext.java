/*
 * Detects a hosting web server only by whether SERVER_SOFTWARE is set, and then gives ServerInfo
 * the whole environment map rather than that one variable.
 */
package GaldeTor;

/**
 * The host the driver runs in, when a web server runs it: a CGI-style host names itself in the
 * SERVER_SOFTWARE environment variable.
 */
public class RuntimeContext {

	/** The host server, or null when the driver does not run in one. */
	public static ServerInfo getServer() {
		return System.getenv("SERVER_SOFTWARE") == null ? null : new ServerInfo(System.getenv());
	}
}
