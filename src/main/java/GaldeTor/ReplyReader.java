/*
 * Contract for reading one Reply from a response stream.
 */
package GaldeTor;

public interface ReplyReader {
	public Reply readReply(ResponseStream stream, int structId, String connectionName) throws Exception;
}
