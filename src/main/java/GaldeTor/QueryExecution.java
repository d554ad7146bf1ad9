/*
 * Ties one run to its RequestContext and holds the QueryResult that QueryExecutor sets on it; it
 * acts as its own RequestReader, and close closes the result when one was set.
 */
package GaldeTor;

/**
 * One run of a statement by the QueryExecutor: the request it runs for, and its result.
 */
public class QueryExecution implements ReaderContext, RequestReader {
  private final RequestContext request;
  private QueryResult result;

  public QueryExecution(RequestContext request) {
    this.request = request;
  }

  public QueryResult getResult() {
    return result;
  }

  void setResult(QueryResult result) {
    this.result = result;
  }

  public RequestReader getReader() {
    return this;
  }

  public RequestContext getRequest() {
    return request;
  }

  public void close() throws Exception {
    if (result != null) {
      result.close();
    }
  }
}
