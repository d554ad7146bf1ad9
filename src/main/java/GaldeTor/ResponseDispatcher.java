package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * 
 * <p>
 * Handles stream data from the server.
 * </p>
 * 
 * 
 */
public class ResponseDispatcher implements DataHandler {

	/**
	 * The response streams registered by request id.
	 */
	private HashMap<String, ResponseStream> handlers = new HashMap<String, ResponseStream>();

	/**
	 * The current binary header.
	 */
	private ReplyHeader currentHeader = null;

	/**
	 * The remaining bytes in response.
	 */
	private int remaining;

	/**
	 * To buffer the header
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * The stream receiving the current response.
	 */
	private ResponseStream currentHandler = null;
	
	/**
	 * Creates a new instance of the class.
	 */
	public ResponseDispatcher() {
		super();

		this.resetState();
	  }
	
	/**
	 * Registers the stream that receives the response for a request.
	 * 
	 * @param requestId
	 *            The requestID associated with the operation.
	 * @param stream
	 *            The stream to receive the response.
	 */
	public void registerHandler(int requestId, ResponseStream stream) {
		// Keyed by the id's decimal string. Registering an id again replaces the earlier stream.
		this.handlers.put(requestId + "", stream);
	}

	
	/**
	 * Remove the handler for the request id.
	 * @param requestId The id specified for a response.
	 */
	public void removeHandler(int requestId) {
		this.handlers.remove(requestId + "");
	}

	/**
	 * Process the bytes from the stream. 
	 * 
	 * @param value
	 *            The bytes to process.
	 * @param offset
	 *            The initial offset.
	 * @param maxCount
	 *            The maximum number of bytes to process
	 * @return The actual number of bytes that were processed.
	 */
	private int processBytes(byte[] value, int offset, int maxCount)
			throws Exception {
		// Determine if additional data is require to get the call ID.
		int processed = 0;
		byte[] partial = null;

		// If no header is loaded, attempt to create one from the packet data.
		if (null == this.currentHeader) {
			// Buffer the data if not enough is available for a header.
			if(maxCount < Reply.LENGTH) {
				// Fewer than 36 bytes cannot hold a reply header. They are kept in buffer, and the
				// 0 return stops the handleData loop until more data arrives.
				this.buffer.write(value, offset, maxCount);
				return processed;
			}

			Reply header = null;
			// attempt to retrieve packet header from packet data.
			{
				header = SystemConstants.parseReply(value, offset);
				
				this.currentHeader = header.getHeader();
			}

			// Retrieve the registered stream for the request id.
			if (!this.handlers.containsKey(header.getHeader().getRequestId() + "")) {
				throw MessageFormatter.createException("ResponseDispatcher",
						"Unable to find the requestID {0}.",
						new Object[] { header.getHeader().getRequestId() });
			}

			// The reply length must at least cover the reply header.
			if (header.getHeader().getLength() < Reply.LENGTH) {
				// A length under 36 cannot cover its own header and would make remaining negative.
				throw MessageFormatter.createException("ResponseDispatcher",
						"Invalid reply length {0}.",
						new Object[] { header.getHeader().getLength() });
			}

			this.currentHandler = this.handlers.get(header.getHeader().getRequestId() + "");

			// Pass the response length to the stream.
			this.currentHandler.setLength(header.getHeader().getLength());

			// Update the processed value.
			partial = new byte[Reply.LENGTH];
			// The header bytes also go to the stream, so it sees the whole reply. For example,
			// length 100 leaves remaining 64.
			System.arraycopy(value, offset, partial, 0, partial.length);

			this.currentHandler.append(partial);

			this.remaining = header.getHeader().getLength() - partial.length;
			processed += partial.length;
			offset += partial.length;
			maxCount -= partial.length;
		}

		// Determine if the data is available to process the current packet.
		if (this.remaining <= maxCount) {
			// -- Data is available to handle this packet. --
			// Allocate the needed array size.
			partial = new byte[this.remaining];
			// Read the remaining number of bytes needed to fill this packet.
			System.arraycopy(value, offset, partial, 0, this.remaining);
			// Send the data to be processed.
			this.currentHandler.append(partial);
			// Advance the parser parameters.
			processed += partial.length;

			// Reset the state of the stream parser.
			this.resetState();
		} else {
			// -- Not Enough Data Available --
			// Pass the whole array when starting at its beginning.
			if (0 == offset) {
				// Offset 0 without a new header means maxCount equals the array length, so the
				// whole array is appended without copying.
				this.currentHandler.append(value);

				this.remaining -= value.length;
				processed += value.length;
			} else {
				// Create a segment of data appropriately sized from the source.
				partial = new byte[maxCount];
				// Copy the rest of the available data.
				System.arraycopy(value, offset, partial, 0, partial.length);
				// Send the data to be processed.
				this.currentHandler.append(partial);

				this.remaining -= partial.length;
				processed += partial.length;
			}
		}

		return processed;
	}

	/**
	 * Receives the bytes from the client and process the bytes.
	 * 
	 * @param data
	 *            The data from the wire.
	 * @throws Exception
	 *             If the source data is not parsable.
	 */
	@Override
	public boolean handleData(byte[] data) throws Exception {
		
		// Bytes left over from an incomplete header are placed in front of the new data, so the
		// header is parsed from one contiguous array.
		if(this.buffer.size() > 0) {
			this.buffer.write(data);
			data = this.buffer.toByteArray();
			this.buffer.reset();
		}
		
		int processedBytes = 0;
		int startIndex = 0;
		int maxCount = data.length;

		// Runs until every byte is consumed, or processBytes returns 0 after buffering a partial
		// header. It always returns true.
		while ((processedBytes = this.processBytes(data, startIndex, maxCount)) > 0) {
			startIndex += processedBytes;
			maxCount -= processedBytes;

			if (0 == maxCount) {
				break;
			}
		}

		return true;
	}

	/**
	 * Resets the default state of the underlying object.
	 */
	private void resetState() {
		// With no header and remaining 0, the next bytes are read as a new reply header. buffer is
		// not touched here.
		this.currentHeader = null;
		this.remaining = 0;
	}
	
	
}
