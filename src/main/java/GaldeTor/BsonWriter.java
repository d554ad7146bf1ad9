/*
 * Builds a BSON byte stream from nested start, value and end calls. startElement writes the type
 * byte and name and, for documents and arrays, a four-byte length placeholder; setValue stores
 * text on the current element; endElement pops the element and encodeElement writes its value or,
 * for a container, the closing zero and the patched length. Bytes go into fixed-size chunks that
 * are archived as each fills, and toByteArray joins them. Failures inside startElement and
 * endElement are caught and sent to the handler's onStringValue with type 0 instead of being
 * thrown.
 */
package GaldeTor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BsonWriter {
	/**
	 * Total bytes written so far across all chunks; it is the absolute offset stored for length
	 * placeholders and used by patchByte.
	 */
	private long position;
	private BsonEventHandler errorHandler;
	/**
	 * Capacity of each chunk, 2048 unless changed through configure; patchByte and toByteArray
	 * divide offsets by it, so every archived chunk has to be this size.
	 */
	private int chunkSize;
	/**
	 * Full chunks already handed off by ChunkBuffer.takeChunk, in write order.
	 */
	private List<byte[]> chunks;
	/**
	 * Chunk being filled; created by the first writeBytes call.
	 */
	private ChunkBuffer currentChunk;
	private ElementStack elementStack;
	/**
	 * Element that setValue fills: the most recently started one, or, right after endElement, the
	 * one just closed.
	 */
	private Element currentElement;
	
	public BsonWriter(BsonEventHandler errorHandler) {
		this.errorHandler = errorHandler;
		
		chunkSize = 2048;
		chunks = new ArrayList<byte[]>();
		position = 0;
		
		elementStack = new ElementStack();
		currentElement = new Element();
	}
	
	/**
	 * A null name is accepted only for a document, which then writes no type byte or name, as for
	 * the top-level document from startDocument; any other type with a null name reports an error.
	 * The element is pushed even when writing failed, so every start still needs a matching
	 * endElement.
	 */
	public void startElement(String name, int type) {
		long start = -1;
		try {
			if (name != null) {
				writeByte(type);
				writeCString(name);
			} else if (type != FeatureFlags.TYPE_DOCUMENT) {
				throw MessageFormatter.create("", "The element name can't be empty.", new Object[0]);
			}
			
			// start keeps the absolute offset of the placeholder so endElement can patch the real
			// length in; other types keep -1.
			if (type == FeatureFlags.TYPE_DOCUMENT || type == FeatureFlags.TYPE_ARRAY) {
				start = position;
				writeInt(0);
			}
		} catch (Exception err) {
			reportError(0, ExceptionFormatter.format(err));
		}
		
		Element element = new Element();
		element.name = name;
		element.type = type;
		element.offset = start;
		
		currentElement = element;
		elementStack.push(element);
	}
	
	public void startDocument() {
		startElement(null, FeatureFlags.TYPE_DOCUMENT);
	}
	
	public void setValue(String value) {
		currentElement.value = value;
	}
	
	/**
	 * Pops the most recent element, so ends must nest like the starts. Encoding failures are
	 * reported, not thrown.
	 */
	public void endElement() {
		Element element = elementStack.pop();
		try {
			encodeElement(element);
		} catch (Exception err) {
			reportError(0, ExceptionFormatter.format(err));
		}
		
		currentElement = element;
	}

	public void endDocument() {
		endElement();
	}
	
	/**
	 * Every archived chunk is full, so the total is chunk count times chunkSize plus the bytes in
	 * the current chunk; for example 2 archived chunks of 2048 and 100 pending bytes give 4196.
	 */
	public byte[] toByteArray() {
		int len = chunks.size() * chunkSize + currentChunk.getCount();
		byte[] output = new byte[len];
		
		int pos = 0;
		for (int ind = 0; ind < chunks.size(); ind++) {
			byte[] array = chunks.get(ind);
			System.arraycopy(array, 0, output, pos, array.length);
			pos += array.length;
		}
		byte[] tail = currentChunk.copyContents();
		System.arraycopy(tail, 0, output, pos, tail.length);
		
		return output;
	}
		
	/**
	 * Reads or sets the chunk size, matching the name without regard to case: "BucketSize" alone
	 * returns the current size as text, while "BucketSize=4096" sets it, with 2048 given to toInt
	 * as the fallback, and returns null. Any other name, or a split giving neither one nor two
	 * tokens, returns null.
	 */
	public String configure(String command) throws Exception {
		int paramCount = 1;
		String name = null;
		String value = null;
		
		String[] tks = ExceptionFormatter.split(command, true, '=', true);
		if (tks.length == 2) {
			paramCount = 2;
			name = tks[0];
			value = tks[1];
		} else if (tks.length == 1) {
			name = tks[0];
		} else {
			return null;
		}
		
		if (ExceptionFormatter.equalsIgnoreCase("BucketSize", name)) {
			if (paramCount == 1) {
				return chunkSize + "";
			} else {
				chunkSize = ExceptionFormatter.toInt(value, 2048);
			}
		}
		
		return null;
	}
	
	/**
	 * With no handler, errors are dropped.
	 */
	protected void reportError(int errorType, String error) {
		if (this.errorHandler != null) {
			this.errorHandler.onStringValue(errorType, error);
		}
	}
	
	/**
	 * Writes the bytes that follow the element's type byte and name, parsing the stored text as
	 * the type requires. Any failure, including an unsupported type, is rethrown as a new
	 * exception built from the formatted message. Returns 12 for an object id and 0 otherwise.
	 */
	private int encodeElement(Element element) throws Exception {
		String value = element.value;
		int elementLength = 0;
		
		try {
			switch (element.type) {
				case FeatureFlags.TYPE_DOUBLE:
					writeDouble(ExceptionFormatter.toDouble(value, 0.0));
					break;
				case FeatureFlags.TYPE_STRING:
					writeString(value);
					break;
				case FeatureFlags.TYPE_DOCUMENT:
				case FeatureFlags.TYPE_ARRAY:
					// The closing zero is written first so the length covers it: an empty document
					// is the 4-byte length plus this byte, so position - offset = 5.
					writeByte(0);
					int size = (int) (position - element.offset);
					writeIntAt(element.offset, size);
					break;
				case FeatureFlags.TYPE_BINARY:
					// Binary layout is a four-byte length, a subtype byte of 0, then the text's
					// UTF-8 bytes.
					byte[] bytes = ExceptionFormatter.toBytes(element.value, "UTF-8");						
					writeInt(bytes.length);
					writeByte(0);
					
					writeBytes(bytes);
					break;
				case 6:
					throw MessageFormatter.create("", "The type is not supported. ({0})", new Object[]{"BSON_TYPE_UNDEFINED"});
				case FeatureFlags.TYPE_OBJECT_ID:
					// Needs exactly 24 hex characters; each pair becomes one byte, e.g. "0a" gives
					// 10, for 12 bytes in all. A bad hex digit makes parseInt throw, which the
					// catch below rethrows.
					if (value != null && value.length() == 24) {
						byte[] objectId = new byte[12];
						for (int i = 0; i < 12; i++) {
							StringBuffer bb = new StringBuffer();
							bb.append(value.charAt(i * 2));
							bb.append(value.charAt(i * 2 + 1));
							objectId[i] = (byte) Integer.parseInt(bb.toString(), 16);
						}
						writeBytes(objectId);
						elementLength = 12;
					} else {
						throw MessageFormatter.create("", "'{0}' is invalid value for type '{1}'.", new Object[]{value, "OBJECT_ID"});
					}
					break;
				case FeatureFlags.TYPE_BOOLEAN:
					// One byte: 1 for true, 0 otherwise.
					if (ExceptionFormatter.toBoolean(value, false)) {
						writeByte(0x01);
					} else {
						writeByte(0x00);
					}
					break;
				case FeatureFlags.TYPE_DATETIME:
					writeLong(ExceptionFormatter.toLong(value, 0L));
					break;
				// These types write no value bytes; only the type byte and name from startElement
				// remain.
				case FeatureFlags.TYPE_NULL:
				case 127:
				case 0xFF:
					break;
				case FeatureFlags.TYPE_REGEX:
					// The value is the pattern alone; it is written with no options.
					writeCString(value);
					writeCString("");
					break;
				case FeatureFlags.TYPE_DBPOINTER:
					throw MessageFormatter.create("", "The type is not supported. ({0})", new Object[]{"BSON_TYPE_DBPOINTER"});
				case 13:
					writeString(value);
					break;
				case 14:
					throw MessageFormatter.create("", "The type is not supported. ({0})", new Object[]{"BSON_TYPE_SYMBOL"});	
				case 15:
					throw MessageFormatter.create("", "The type is not supported. ({0})", new Object[]{"BSON_TYPE_CODE_W_S"});
				case 16:
					writeInt(ExceptionFormatter.toInt(value, 0));
					break;
				case 17:
					writeLong(ExceptionFormatter.toLong(value, 0L));
					break;
				case 18:
					writeLong(ExceptionFormatter.toLong(value, 0L));
					break;
				case 0xFFFF:
					writeCString(value);
					break;
				default:
					throw MessageFormatter.create("", "The type is not supported. ({0})", new Object[]{element.type});
			}
		} catch (Exception err) {
			throw MessageFormatter.create("", ExceptionFormatter.format(err), new Object[0]);
		}
		return elementLength;
	}
	
	private void writeByte(int value) throws Exception {
		byte[] buffer = new byte[1];
		buffer[0] = (byte) (value & 0xff);
		writeBytes(buffer);
	}
	
	private void writeShort(int value) throws Exception {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) (value & 0xff);
		buffer[1] = (byte) ((value >>> 8) & 0xff);
		writeBytes(buffer);		
	}
	
	private void writeMedium(int value) throws Exception {
		byte[] buffer = new byte[3];
		buffer[0] = (byte) (value & 0xff);
		buffer[1] = (byte) ((value >>> 8) & 0xff);
		buffer[2] = (byte)((value >>> 16) & 0xff);
		
		writeBytes(buffer);
	}
	
	private void writeInt(int value) throws Exception {
		byte[] buffer = new byte[4];
		buffer[0] = (byte) (value & 0xff);
		buffer[1] = (byte) ((value >>> 8) & 0xff);
		buffer[2] = (byte)((value >>> 16) & 0xff);
		buffer[3] = (byte)((value >>> 24) & 0xff);
		
		writeBytes(buffer);
	}
	
	/**
	 * Overwrites four already written bytes little-endian at an absolute offset, such as a length
	 * placeholder; the four bytes may straddle two chunks.
	 */
	private void writeIntAt(long pos, int value) throws Exception {
		patchByte(pos, (byte) (value & 0xff));
		patchByte(pos + 1, (byte) ((value >>> 8) & 0xff));
		patchByte(pos + 2, (byte)((value >>> 16) & 0xff));
		patchByte(pos + 3, (byte)((value >>> 24) & 0xff));
	}
	
	private void patchByte(long pos, byte value) {
		// Maps the absolute offset to a chunk and an index in it: with chunkSize 2048, offset 2050
		// is chunk 1, index 2. A chunk number past the archived ones means the byte is still in
		// the current chunk.
		int chNo = (int) (pos / chunkSize);
		int chPos = (int) (pos % chunkSize);
		
		if (chNo < chunks.size()) {
			byte[] ch = chunks.get(chNo);
			ch[chPos] = value;
		} else {
			currentChunk.setByte(chPos, value);
		}
	}
	
	private void writeLong(long value) throws Exception {
		byte[] buffer = new byte[8];
		buffer[0] = (byte) (0xffL & value);
		buffer[1] = (byte) (0xffL & (value >>> 8));
		buffer[2] = (byte) (0xffL & (value >>> 16));
		buffer[3] = (byte) (0xffL & (value >>> 24));
		buffer[4] = (byte) (0xffL & (value >>> 32));
		buffer[5] = (byte) (0xffL & (value >>> 40));
		buffer[6] = (byte) (0xffL & (value >>> 48));
		buffer[7] = (byte) (0xffL & (value >>> 56));
		
		writeBytes(buffer);
	}

	private void writeCString(String value) throws Exception {
		writeBytes(ByteArrayWriter.toBytes(value, TextEncodings.DEFAULT));
		writeByte(0x00);
	}
	
	/**
	 * The length prefix counts the trailing zero, so a value encoding to two bytes is written as
	 * the length 3, the two bytes, then 0.
	 */
	private void writeString(String value) throws Exception {
		byte[] vBytes = ByteArrayWriter.toBytes(value, TextEncodings.DEFAULT);

		writeInt(vBytes.length + 1);
		writeBytes(vBytes);
		writeByte(0x00);
	}
	
	private void writeFloat(float value) throws Exception {
		writeBytes(reverseBytes(ByteBuffer.allocate(4).putFloat(value).array()));
	}
	
	/**
	 * ByteBuffer writes big-endian by default, so the eight bytes are reversed to give the
	 * little-endian order BSON uses.
	 */
	private void writeDouble(double value) throws Exception {
		writeBytes(reverseBytes(ByteBuffer.allocate(8).putDouble(value).array()));
	}
	
	private byte[] reverseBytes(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			reversed[i] = bytes[bytes.length - i - 1];
		}
		return reversed;
	}

	/**
	 * Fills the current chunk; when it takes fewer than the remaining bytes, the full chunk is
	 * archived and the rest goes into a fresh one. E.g. with 2046 of 2048 used, an 8-byte write
	 * puts 2 here, archives the chunk and puts 6 in the next. position then grows by the whole
	 * length.
	 */
	private void writeBytes(byte[] bytes) throws Exception {
		if (currentChunk == null) {
			currentChunk = new ChunkBuffer(chunkSize);
		}
		
		int offset = 0, len = bytes.length;
		while (true) {
			int written = currentChunk.write(bytes, offset, len);
			if (written < len) {
				chunks.add(currentChunk.takeChunk());
				offset += written;
				len -= written;
			} else {
				break;
			}
		}
		
		position += bytes.length;
	}
	
	/**
	 * Starts with a root document element at the bottom, below anything startElement pushes; pop
	 * takes the latest element.
	 */
	private class ElementStack {
		public Element rootElement;
		
		private LinkedList<Element> stack;
		
		public ElementStack() {
			rootElement = new Element();
			rootElement.type = FeatureFlags.TYPE_DOCUMENT;
			
			stack = new LinkedList<Element>();
			stack.addLast(rootElement);
		}
		
		public Element pop() {
			return stack.removeLast();
		}
		
		public void push(Element element) {
			stack.addLast(element);
		}
	}
	
	/**
	 * Per-element state; offset is the length placeholder position for documents and arrays and -1
	 * for other types.
	 */
	private class Element {
		public String name;
		public int type;
		public String value;
		public long offset;
		
		@Override
		public Element clone() {
			Element clone = new Element();
			
			clone.name = this.name;
			clone.type = this.type;
			clone.value = this.value;
			clone.offset = this.offset;
			
			return clone;
		}
	}
	
	/**
	 * Fixed-capacity byte buffer; count is the number of bytes filled.
	 */
	private class ChunkBuffer {
		private byte[] buffer;
		private int count;
		private int capacity;
		
		public ChunkBuffer(int capacity) {
			this.capacity = capacity;
			this.buffer = new byte[capacity];
		}
		
		public int getCount() {
			return count;
		}
		
		/**
		 * Copies as much as fits and returns that count, which is less than len once the buffer
		 * fills; a full buffer returns 0.
		 */
		public int write(byte[] array, int offset, int len) throws Exception {
			int freeLen = buffer.length - count;
			int writeLen = len;
			if (len > freeLen) {
				writeLen = freeLen;
			}
			
			System.arraycopy(array, offset, buffer, count, writeLen);
			count += writeLen;
			
			return writeLen;
		}
		
		public byte[] copyContents() {
			byte[] output = new byte[count];
			System.arraycopy(buffer, 0, output, 0, output.length);
			return output;
		}
		
		/**
		 * Returns a copy of the filled bytes and starts over with an empty buffer of the same
		 * capacity.
		 */
		public byte[] takeChunk() {
			byte[] output = copyContents();
			buffer = new byte[capacity];
			count = 0;
			
			return output;
		}

		public void setByte(int pos, byte value) {
			buffer[pos] = value;			
		}
	}
}
