package GaldeTor;

/**
 * One OP_QUERY a cursor sends: its namespace, query document, field selector, skip, number to
 * return (the limit; negative for a single batch) and flags.
 */
public class CommandRequest {
	public String databaseName;
	public String collectionName;
	/** The query or command document. */
	public byte[] query;
	/** The field selector, or null for whole documents. */
	public byte[] arguments;
	public int skip;
	/** numberToReturn: 0 for the server's batch size, -n for one batch of n. */
	public int limit;
	/** The OP_QUERY flags: 4 is SlaveOk. */
	public int options;
	/** The seconds a reply is waited for (0 for the default). */
	public int timeout;

	public CommandRequest(String databaseName, String collectionName, boolean slaveOk) {
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.options = slaveOk ? 4 : 0;
	}
}
