/*
 * A feed source that fetches its body into a request's result and reports a FeedInfo for a
 * request.
 */
package GaldeTor;

/**
 * A feed served from another place, fetched for a feed request.
 */
public interface RemoteFeed {

  /** Sets the text added to the feed's base URL. */
  void setSuffix(String suffix);

  /** Fetches the feed; the body goes to the request's result. */
  void execute(FeedRequest rq, boolean hasParameters) throws DecodeException;

  FeedInfo getInfo(FeedRequest rq) throws DecodeException;
}
