package GaldeTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a CMS compressed-data structure. The header comes first, then the optional compressed
 * keys, then the compressed source in OCTET STRING pieces, then the footer.
 */
public class CmsDataInputStream extends InputStream {

	private InputStream valueSource = null;

	// Buffered output
	private byte[] valueBuf = new byte[0];
	private int p = 0;
	private int count;

	// Header and footer for the entire CMS content.
	private byte[] header = null;
	private byte[] footer = null;

	// State machine variables.
	private int stateNext = 0;

	private String keys = "";
	private StreamCompressor cms = null;

	CmsDataInputStream(InputStream source, String keys) {
		valueSource = source;
		this.keys = keys;

		CompressedData cd = new CompressedData();
		cd.compressionAlgorithm.algorithm.value = "1.2.840.113549.1.9.16.3.8"; // zlib compression algorithm OID
		cd.compressionAlgorithm.parameters.setPresent(false);

		cd.encapContentInfo.content.value = new DetachedContent();
		cd.encapContentInfo.contentType.value = "1.2.840.113549.1.7.1"; // Data OID

		ContentInfo env = new ContentInfo();
		env.content.value = cd;
		env.contentType.value = "1.2.840.113549.1.9.16.1.9"; // compressed-data content type OID

		EncodedParts b = env.encodeParts();
		header = ByteUtil.copyRange(b.bytes, 0, b.contentOffset);
		footer = ByteUtil.copyRange(b.bytes, b.contentOffset, b.bytes.length - b.contentOffset);

		cms = new StreamCompressor();
	}

	/**
	 * The loop is needed because a fill can produce zero bytes when the compressor emits nothing,
	 * and then it must run again. A count of -1 marks the end.
	 */
	@Override
	public int read() throws IOException {
		while (p >= count) {
			if (count < 0)
				return -1;
			fillBuffer();
		}
		return valueBuf[p++] & 0xff;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;

		while (count < len) {
			if (p >= this.count)
				fillBuffer();
			if (this.count < 0)
				break;

			int x = Math.min(len - count, this.count - p);
			System.arraycopy(valueBuf, p, b, off + count, x);

			count += x;
			p += x;
		}
		// Nothing read because the stream has ended.
		if (count == 0 && len > 0)
			return -1;
		return count;
	}

	@Override
	public int available() throws IOException {
		// At the end count is -1, so the sum can go negative; it is clamped to 0.
		int a = count - p + valueSource.available();
		if (a > 0)
			return a;
		else
			return 0;
	}

	@Override
	public void close() throws IOException {
		valueSource.close();
	}

	/**
	 * Writes a DER length. Below 128 it takes one byte; otherwise 0x80|n is followed by n
	 * big-endian bytes. For example, 300 becomes 0x82 0x01 0x2C. The result is at most 6 bytes,
	 * which matches the +2+4 slack.
	 */
	private static int writeHeader(byte[] buf, int len) {
		int pointer = 0;
		buf[pointer++] = 4; // OCTET STRING

		if (len < 128) {
			buf[pointer++] = (byte) len;
		} else {
			// Write a multibyte length value.

			// Count the number of bytes required to store len.
			int n = 0;
			for (int i = 0; i < 4; i++) {
				if ((len >>> (8 * i)) != 0)
					n = i + 1;
			}

			buf[pointer++] = (byte) (n | 0x80);
			for (int i = n; i > 0; i--) {
				int v = (len >>> (8 * (i - 1))) & 0xff;
				buf[pointer++] = (byte) v;
			}
		}
		return pointer;
	}

	private void fillBuffer() throws IOException {
		p = 0;
		count = 0;

		switch (stateNext) {
		case 0: // Prints the CMS header.
			valueBuf = ByteUtil.copy(header);
			count = valueBuf.length;
			if (keys.length() > 0) {
				stateNext = 1;
			} else {
				stateNext = 2;
			}
			break;

		// This state is reached only when keys is non-empty.
		case 1: // Prints the compressed leading text.
			stateNext = 2;
			byte[] b = cms.compress(ByteUtil.toBytes(keys));
			if (b.length > 0) {
				// Write the ASN.1 encoding.
				valueBuf = new byte[b.length + 2 + 4];
				int h = writeHeader(valueBuf, b.length);
				System.arraycopy(b, 0, valueBuf, h, b.length);

				count = b.length + h;
			}
			break;

		case 2: // Prints the compressed content.
		{
			byte[] cB = new byte[65536];
			// Reads up to 64 KiB per fill. A non-positive read flushes the compressor and moves on
			// to the footer.
			int k = valueSource.read(cB);
			if (k > 0) {
				b = cms.compressRange(cB, 0, k);
			} else {
				b = cms.finish();
				stateNext = 3;
			}
			// Write the ASN.1 encoding.
			if (b.length > 0) {
				valueBuf = new byte[b.length + 2 + 4];
				int h = writeHeader(valueBuf, b.length);
				System.arraycopy(b, 0, valueBuf, h, b.length);

				count = b.length + h;
			}
			break;
		}

		case 3: // Prints the CMS footer.
			valueBuf = ByteUtil.copy(footer);
			count = valueBuf.length;
			stateNext = 4;
			break;

		case 4: // Signals the end of the stream.
			valueBuf = new byte[0];
			count = -1;
			break;
		}
	}

}
