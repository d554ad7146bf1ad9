/*
 * Lets a row reader give back the request it reads for.
 */
package GaldeTor;

/**
 * A reader of rows for a request.
 */
public interface RequestReader {
  RequestContext getRequest();
}
