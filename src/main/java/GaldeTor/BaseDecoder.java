/*
 * Encodes and decodes one ASN.1 element in BER tag-length-value form, along with the tree of child
 * elements given by fields(). encode writes the children that are present, or the content bytes,
 * into a fresh buffer and appends it under tagOf(); writeParts writes the same tree with
 * indefinite lengths. decode finds the element with BerBuffer.element and checks its tag unless
 * tagging is off. It then reads the children in order, skipping an absent optional one by peeking
 * at the next tag. The done flags and contentEnd belong to each object and are reset at every
 * decode.
 */
package GaldeTor;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 element: a tag with either plain content bytes or, when fields() lists them, a
 * sequence of child elements. decode reads one element from a byte array and returns the new
 * position; its success shows in done (also valid, decoded and complete).
 */
public class BaseDecoder {
  protected int tag;
  /**
   * When nonzero, tagOf() uses it in place of tag; writeTag sets tag and clears it.
   */
  protected int expectedTag;
  public boolean done;
  public boolean valid;
  public boolean decoded;
  public boolean complete;
  /** The content of an element without fields. */
  byte[] content = new byte[0];
  private boolean tagged = true;
  /**
   * Shared by isPresent and isEnabled; decoding rewrites it for each child, and encoding skips
   * children whose flag is false.
   */
  private boolean present = true;
  private boolean optional;
  /**
   * End offset of this element's content in the decoded array, set by decode and compared with the
   * read position to decide done.
   */
  int contentEnd;

  public BaseDecoder() {
  }

  public BaseDecoder(int tag) {
    this.tag = tag;
  }

  /** The child elements in encoding order, or null for plain content. */
  protected BaseDecoder[] fields() {
    return null;
  }

  int tagOf() {
    return expectedTag != 0 ? expectedTag : tag;
  }

  public void writeTag(int tag) {
    this.tag = tag;
    this.expectedTag = 0;
  }

  public void setTagged(boolean tagged) {
    this.tagged = tagged;
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public boolean isEnabled() {
    return present;
  }

  public void setEnabled(boolean enabled) {
    present = enabled;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public BigInteger getInteger() {
    return new BigInteger(content);
  }

  /** The content bytes of an element without fields. */
  protected byte[] encodeContent() {
    return content;
  }

  protected void decodeValue(byte[] c) {
    content = c;
  }

  /** Writes the element: tag, length, then the fields that are present or the content. */
  public void encode(BerBuffer out) {
    BaseDecoder[] f = fields();
    BerBuffer c = new BerBuffer();
    if (f == null) {
      c.write(encodeContent());
    }
    for (int i = 0; f != null && i < f.length; i++) {
      if (f[i].present) {
        f[i].process(c);
      }
    }
    c.setTag(tagOf());
    out.append(c);
  }

  public void writeTo(BerBuffer out) {
    encode(out);
  }

  public void process(BerBuffer out) {
    writeTo(out);
  }

  public void encode(DerWriter out) {
    encode((BerBuffer) out);
  }

  public void encode(DerBuffer out) {
    encode((BerBuffer) out);
  }

  public void encode(AsnStream out) {
    encode((BerBuffer) out);
  }

  public void encode(Asn1Buffer out) {
    encode((BerBuffer) out);
  }

  /** Writes the element with indefinite lengths for BER; a DetachedContent marks the split. */
  void writeParts(BerBuffer out, EncodedParts parts) {
    BaseDecoder[] f = fields();
    if (f == null) {
      process(out);
      return;
    }
    // 0x80 is BER's indefinite-length marker, and the two zero bytes written at the end are the
    // end-of-contents octets that close it; a field-less element is written with a definite length
    // instead.
    out.write(new byte[] {(byte) tagOf(), (byte) 0x80});
    for (BaseDecoder x : f) {
      if (x.present) {
        x.writeParts(out, parts);
      }
    }
    out.write(new byte[2]);
  }

  /** Reads one element at pos; done tells whether it was whole and had the expected tag. */
  public int decode(byte[] data, int pos) {
    setDone(false);
    // e holds the tag, the content start and the content end; a null e or a wrong tag returns pos
    // unchanged with done still false.
    int[] e = BerBuffer.element(data, pos, data.length);
    if (e == null || (tagged && e[0] != tagOf())) {
      return pos;
    }
    if (!tagged) {
      // An untagged element accepts whatever tag it finds and keeps it in tag.
      tag = e[0];
    }
    contentEnd = e[2];
    return decodeContent(data, e[1]);
  }

  public int parse(byte[] data, int pos) {
    return decode(data, pos);
  }

  public int read(byte[] data, int pos) {
    return decode(data, pos);
  }

  /** Reads the element at the buffer's cursor and moves the cursor past it. */
  public void decode(BerBuffer in) {
    int p = decode(in.data, in.pos);
    // This also fails when the element runs past the buffer's end limit, which the array-level
    // decode cannot see because it reads up to data.length.
    if (!done || p > in.end) {
      throw new CalendarException(223, "ASN.1 decoding error at offset " + in.pos + ".");
    }
    in.pos = p;
  }

  public void decode(DerBuffer in) {
    decode((BerBuffer) in);
  }

  public void decode(AsnStream in) {
    decode((BerBuffer) in);
  }

  public void checkTag(BerBuffer in) {
    if (in.getTag() != tagOf()) {
      throw new CalendarException(222, "Unexpected ASN.1 tag " + in.getTag() + ".");
    }
  }

  public void readHeader(AsnStream in) {
    checkTag(in);
  }

  protected int decodeContent(byte[] data, int pos) {
    return decodeBlock(data, pos);
  }

  protected int decodeBlock(byte[] data, int pos) {
    return parseContent(data, pos);
  }

  /** Reads the fields in turn (an optional one only when the next tag is its own), or the content. */
  protected int parseContent(byte[] data, int pos) {
    BaseDecoder[] f = fields();
    if (f == null) {
      decodeValue(Arrays.copyOfRange(data, pos, contentEnd));
      return finishDecode(data, contentEnd);
    }
    for (BaseDecoder x : f) {
      // An optional field is taken only when content remains and, if tagged, the next byte is its
      // tag: with tag 0xA0 and next byte 0x02 it is marked absent and skipped. A required field is
      // always attempted.
      x.present = !x.optional || (pos < contentEnd && (!x.tagged || peekByte(data, pos) == x.tagOf()));
      if (x.present) {
        pos = x.decode(data, pos);
        // A failed child stops the parent, whose done is still false from the start of decode.
        if (!x.done) {
          return pos;
        }
      }
    }
    return finishDecode(data, pos);
  }

  /** Ends the element: done when the content is used up exactly. */
  protected int finishDecode(byte[] data, int pos) {
    // Bytes left unread inside the content, or a read past its end, leave done false.
    setDone(pos == contentEnd);
    return pos;
  }

  protected int decodeNext(byte[] data, int pos) {
    return finishDecode(data, pos);
  }

  protected int parseRest(byte[] data, int pos) {
    return finishDecode(data, pos);
  }

  protected int peekByte(byte[] data, int pos) {
    return pos < data.length ? data[pos] & 0xFF : -1;
  }

  /** Checks that the element was decoded. */
  public void finish() {
    if (!done) {
      throw new CalendarException(223, "ASN.1 element incomplete.");
    }
  }

  private void setDone(boolean b) {
    done = valid = decoded = complete = b;
  }
}
