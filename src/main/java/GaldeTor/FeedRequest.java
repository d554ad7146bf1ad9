/*
 * A mutable holder read by the feed code. The remote configs keyed by URL, the connection settings
 * and the request info are created with the request. The result stays null until a FeedResult is
 * built for it.
 */
package GaldeTor;

import java.util.Hashtable;
import java.util.Map;

/**
 * A request for a feed: its parameters, the per-URL settings of remote feeds, the connection
 * settings, and the result once it is made.
 */
public class FeedRequest {
  /** RemoteFeedConfig by normalized URL (FeedUtils.normalizeUrl); "" holds the default. */
  public Map<String, RemoteFeedConfig> remoteConfigs = new Hashtable<String, RemoteFeedConfig>();
  public ConnectionSettings connection = new ConnectionSettings();
  private final RequestInfo requestInfo = new RequestInfo();
  /**
   * Package-private so that the FeedResult constructor can set it.
   */
  FeedResult result;

  public RequestInfo getRequestInfo() {
    return requestInfo;
  }

  /** The result made for this request, or null. */
  public FeedResult getResult() {
    return result;
  }
}
