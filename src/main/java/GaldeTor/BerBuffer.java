/*
 * Builds and parses ASN.1 BER data in a single byte array whose content is the range start to end.
 * When writing, encoders append complete tag-length-value triples at end, and the tag set by
 * setTag or a sequence call is placed in front only when toByteArray runs. When reading, element()
 * decodes one header, and readNext copies that element into another BerBuffer whose offsets are
 * relative to the copy. Index lookups save and restore the cursor, while enterSequence, readValue,
 * skip and nextMessage move it forward.
 */
package GaldeTor;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A BER/DER buffer. Written content is wrapped in its tag (0 = none) when the bytes are taken out;
 * read content is walked as child elements, by index or with a cursor.
 */
public class BerBuffer {
  /** The bytes; content runs from start to end. For a received message, the whole message. */
  public byte[] data;
  /**
   * Content bounds and read cursor are all indexes into data; pos runs from start toward end.
   */
  int start;
  int end;
  int pos;
  /**
   * Zero means toByteArray emits the bare content with no header.
   */
  int tag;

  public BerBuffer() {
    this(new byte[0]);
  }

  public BerBuffer(byte[] data) {
    this.data = data;
    this.end = data.length;
  }

  public void setTag(int tag) {
    this.tag = tag;
  }

  public int getTag() {
    return tag;
  }

  public void applyTag(int tag) {
    setTag(tag);
  }

  public void writeSequence(int tag) {
    setTag(tag);
  }

  public void wrap(int tag) {
    setTag(tag);
  }

  public void endSequence() {
    setTag(0x30);
  }

  public void endSet() {
    setTag(0x31);
  }

  /** The tag and length in front of the content, then the content; only the content with no tag. */
  public byte[] toByteArray() {
    if (tag == 0) {
      // The result is a copy, so later writes never alter it.
      return Arrays.copyOfRange(data, start, end);
    }
    int len = end - start;
    // The first header call only sizes the output (null target); the second fills it and returns
    // where the content begins.
    byte[] out = new byte[header(tag, len, null, 0) + len];
    int p = header(tag, len, out, 0);
    System.arraycopy(data, start, out, p, len);
    return out;
  }

  public byte[] toArray() {
    return toByteArray();
  }

  public byte[] getData() {
    return toByteArray();
  }

  public int getOffset() {
    return 0;
  }

  public int getLength() {
    return getData().length;
  }

  public int getEnd() {
    return getLength();
  }

  public int getFlags() {
    return getEnd();
  }

  /** Writes tag and length to out at p (or only counts them when out is null); returns the end. */
  static int header(int tag, int len, byte[] out, int p) {
    int n = 0;
    // Lengths up to 127 use the short form, so n stays 0. Longer lengths count their significant
    // bytes: 200 gives n=1, and 300 gives n=2.
    for (int l = len; l > 0 && len > 127; l >>>= 8) {
      n++;
    }
    if (out != null) {
      out[p] = (byte) tag;
      // A length of 5 gives one byte 0x05. A length of 300 gives 0x82 followed by 0x01 0x2C, for a
      // total header end of p+4.
      out[p + 1] = (byte) (n == 0 ? len : 0x80 | n);
      for (int i = 0; i < n; i++) {
        out[p + 2 + i] = (byte) (len >>> (8 * (n - 1 - i)));
      }
    }
    return p + 2 + n;
  }

  public void write(byte[] b) {
    append(b, 0, b.length, b.length);
  }

  public void writeBytes(byte[] b) {
    write(b);
  }

  public void appendData(byte[] b) {
    write(b);
  }

  public void append(BerBuffer b) {
    write(b.toByteArray());
  }

  /** Appends len bytes of b from off; end is where the valid bytes of b stop. */
  public void append(byte[] b, int off, int len, int end) {
    if (off + len > end) {
      throw new CalendarException(221, "Data range outside the buffer.");
    }
    if (this.end + len > data.length) {
      // Growing to at least double the old size plus 16 keeps repeated small appends from copying
      // the array each time.
      data = Arrays.copyOf(data, Math.max(this.end + len, data.length * 2 + 16));
    }
    System.arraycopy(b, off, data, this.end, len);
    this.end += len;
  }

  public void writeTaggedOctets(byte[] b, int tag) {
    if (b == null) {
      b = new byte[0];
    }
    byte[] h = new byte[header(tag, b.length, null, 0)];
    header(tag, b.length, h, 0);
    write(h);
    write(b);
  }

  public void writeTaggedBytes(byte[] b, int tag) {
    writeTaggedOctets(b, tag);
  }

  public void writeOctets(byte[] b) {
    writeTaggedOctets(b, 4);
  }

  public void writeTaggedInt(int v, int tag) {
    // BigInteger gives the minimal two's-complement bytes, so 128 encodes as 00 80 and -1 as FF.
    writeTaggedOctets(BigInteger.valueOf(v).toByteArray(), tag);
  }

  public void writeInt(int v) {
    writeTaggedInt(v, 2);
  }

  public void writeEnum(int v) {
    writeTaggedInt(v, 0x0A);
  }

  public void writeTaggedBoolean(boolean v, int tag) {
    // True is written as 0xFF, the DER form; false is written as 0x00.
    writeTaggedOctets(new byte[] {(byte) (v ? 0xFF : 0)}, tag);
  }

  public void writeBoolean(boolean v) {
    writeTaggedBoolean(v, 1);
  }

  public void writeNull(int tag) {
    writeTaggedOctets(null, tag);
  }

  /** The element at p: {tag, content start, content end}, or null while it is incomplete. */
  static int[] element(byte[] d, int p, int limit) {
    if (limit - p < 2) {
      return null;
    }
    int len = d[p + 1] & 0xFF;
    int cs = p + 2;
    // Long form: the low 7 bits give how many length bytes follow. At most 3 are accepted, so
    // lengths stay below 16 MiB and fit an int.
    if (len > 0x80) {
      int n = len & 0x7F;
      if (n > 3) {
        throw new CalendarException(223, "Unsupported ASN.1 length.");
      }
      if (limit - cs < n) {
        // Returning null rather than throwing lets a caller with a partially received stream wait
        // for more bytes.
        return null;
      }
      len = 0;
      for (int i = 0; i < n; i++) {
        len = (len << 8) | (d[cs++] & 0xFF);
      }
    } else if (len == 0x80) {
      // 0x80 is the indefinite-length form, which is rejected.
      throw new CalendarException(223, "Unsupported ASN.1 length.");
    }
    if (limit - cs < len) {
      return null;
    }
    return new int[] {d[p] & 0xFF, cs, cs + len};
  }

  /** Loads the element at the cursor into into (a copy) and moves the cursor past it. */
  BerBuffer readNext(BerBuffer into) {
    int[] e = element(data, pos, end);
    if (e == null) {
      throw new CalendarException(223, "Unexpected end of ASN.1 data.");
    }
    // The copy includes the header, so into.start and into.end are offsets into that copy. For a
    // 2-byte header, the content starts at 2.
    into.data = Arrays.copyOfRange(data, pos, e[2]);
    into.tag = e[0];
    into.start = into.pos = e[1] - pos;
    into.end = e[2] - pos;
    pos = e[2];
    return into;
  }

  /** The i-th child element; its getTag() is its tag. */
  public BerBuffer getElement(int i) {
    // 0x1BF is above 0xFF, so any tag is accepted.
    BerBuffer r = findElement(i, 0x1BF);
    if (r == null) {
      throw new CalendarException(223, "ASN.1 element " + i + " not found.");
    }
    return r;
  }

  /** The i-th child element, or null when there is none or its tag is not tag (above 0xFF: any). */
  public BerBuffer findElement(int i, int tag) {
    int saved = pos;
    try {
      pos = start;
      BerBuffer r = null;
      for (int k = 0; k <= i; k++) {
        if (pos >= end) {
          return null;
        }
        // Earlier elements are read only to step past them, so lookup by index is linear in i.
        r = readNext(new BerBuffer());
      }
      return tag > 0xFF || r.tag == tag ? r : null;
    } finally {
      // Restored in finally, so a lookup never moves the caller's cursor, even when decoding
      // throws.
      pos = saved;
    }
  }

  public byte[] findOctets(int i, int tag) {
    BerBuffer r = findElement(i, tag);
    return r == null ? null : r.content();
  }

  public byte[] readOctets(int i) {
    return getElement(i).content();
  }

  public int readInt(int i) {
    // The content is read as signed two's complement, and intValue keeps only the low 32 bits of a
    // longer value.
    return new BigInteger(readOctets(i)).intValue();
  }

  byte[] content() {
    return Arrays.copyOfRange(data, start, end);
  }

  /** Re-reads this element's content as one element and takes that element's tag and content. */
  public void expand() {
    pos = start;
    BerBuffer inner = readNext(new BerBuffer());
    // Only the first inner element is kept; any bytes after it in the old content are dropped.
    data = inner.data;
    tag = inner.tag;
    start = pos = inner.start;
    end = inner.end;
  }

  public boolean hasMessage() {
    return start < end && element(data, start, end) != null;
  }

  /** Takes the next whole message off the front; its data is the message with tag and length. */
  public BerBuffer nextMessage() {
    pos = start;
    BerBuffer r = readNext(new BerBuffer());
    // Advancing start consumes the message, so repeated calls walk a stream of back-to-back
    // messages until hasMessage() is false.
    start = pos;
    return r;
  }

  public void compact() {
    // Drops bytes before start, for example consumed messages, and shifts end and pos by the same
    // amount so they still point at the same bytes.
    data = Arrays.copyOfRange(data, start, end);
    end -= start;
    pos -= start;
    start = 0;
  }

  public boolean isAtEnd() {
    return pos >= end;
  }

  public int peekTag() {
    return pos < end ? data[pos] & 0xFF : -1;
  }

  /** Checks that the cursor has used up the content. */
  public void finish() {
    if (pos != end) {
      throw new CalendarException(223, "Unexpected data after ASN.1 element.");
    }
  }

  public void endNested() {
    finish();
  }

  /** Moves into the SEQUENCE at the cursor: its content becomes this buffer's content. */
  public void enterSequence() {
    BerBuffer s = readNext(new BerBuffer());
    if (s.tag != 0x30) {
      throw new CalendarException(222, "ASN.1 SEQUENCE expected.");
    }
    // The buffer now holds only a copy of the sequence, and the cursor sits at its first child.
    data = s.data;
    tag = s.tag;
    start = pos = s.start;
    end = s.end;
  }

  public byte[] readValue() {
    BerBuffer v = readNext(new BerBuffer());
    tag = v.tag;
    return v.content();
  }

  public void skip() {
    readNext(new BerBuffer());
  }
}
