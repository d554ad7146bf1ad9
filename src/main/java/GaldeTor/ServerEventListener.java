package GaldeTor;

/**
 * This interface declares the callbacks a server component raises for sessions, requests, listings
 * and messages.
 */
public interface ServerEventListener {
    void onEvent(int code, String message);

    void onSessionOpened(String sessionId, String source, String target, String protocol, String account, String details, int sourcePort, int targetPort);

    void onSessionUpdated(String sessionId, String key, String value, boolean enabled, String details, int status);

    void onRequest(String sessionId, String method, String path, int status, int length, String contentType, String headers, String body, boolean secure);

    /**
     * entries holds the listed items for path.
     */
    void onListing(String sessionId, String path, String[] entries);

    void onMessage(String message);
}
