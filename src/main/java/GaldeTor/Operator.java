/*
 * A single source step that produces a result table for a request context.
 */
package GaldeTor;

/**
 * A step of the engine that gives the rows of one source for a request.
 */
public interface Operator {
  ResultTable execute(RequestContext request) throws Exception;
}
