/*
 * Carries the data provider of the connection a request arrived on, for code that runs that
 * request's query.
 */
package GaldeTor;

/**
 * The request a query runs for: the data provider of the connection it came on.
 */
public class RequestContext {
  private final AbstractDataProvider provider;

  public RequestContext(AbstractDataProvider provider) {
    this.provider = provider;
  }

  public AbstractDataProvider getProvider() {
    return provider;
  }
}
