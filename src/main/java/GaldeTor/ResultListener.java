/*
 * Gives access to the returned documents as DocumentNode trees.
 */
package GaldeTor;

import java.util.List;

/**
 * Gives the documents of a query as trees.
 */
public interface ResultListener {
	List<DocumentNode> getResults() throws OpException;
}
