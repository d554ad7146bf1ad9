package GaldeTor;

/**
 * The session a parsed query belongs to. The parser creates queries without one.
 */
public interface Session {
}
