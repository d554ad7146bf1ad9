/*
 * Links a row provider to its reader, and through that to the request.
 */
package GaldeTor;

/**
 * What a provider is attached to: the reader it serves rows for.
 */
public interface ReaderContext {
  RequestReader getReader();
}
