/*
 * Holds one byte array on each side of a hex conversion: callers set the decoded or encoded array,
 * call convert or encode, then read the other array back. The setters keep the arrays they are
 * given. Only format 8 is accepted, and it is checked on each conversion rather than in setFormat;
 * an unsupported format and malformed hex both end in CalendarException 207.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Converts binary data to printable text and back; format 8 is hexadecimal.
 */
public class SaslCodec
{
  private int format = 8;
  private byte[] decodedData = new byte[0];
  private byte[] encodedData = new byte[0];

  /**
   * Both arguments are ignored; the codec keeps no reference to them.
   */
  public SaslCodec(Object owner, Object lock)
  {
  }

  public void setFormat(int format)
  {
    this.format = format;
  }

  public void setDecodedData(byte[] data)
  {
    decodedData = data;
  }

  public void setEncodedData(byte[] data)
  {
    encodedData = data;
  }

  public byte[] getDecodedData()
  {
    return decodedData;
  }

  public byte[] getEncodedData()
  {
    return encodedData;
  }

  public void encode() throws CalendarException
  {
    convert(2);
  }

  /** 1 decodes the encoded data, 2 encodes the decoded data. */
  public void convert(int direction) throws CalendarException
  {
    if (format != 8)
      throw new CalendarException(207, "Unsupported format: " + format + ".");
    try
    {
      // Any direction other than 1 encodes, so the 2 that encode() passes is one of many values
      // taking the else branch. Decoding reads the bytes as ISO-8859-1, so each byte becomes one
      // character; an odd length such as "ABC" or a non-hex digit makes parseHex throw. Encoding
      // gives upper-case digits: bytes 0x0A, 0xFF become "0AFF".
      if (direction == 1)
        decodedData = HexFormat.of().parseHex(new String(encodedData, StandardCharsets.ISO_8859_1));
      else
        encodedData = HexFormat.of().withUpperCase().formatHex(decodedData).getBytes(StandardCharsets.ISO_8859_1);
    }
    catch (IllegalArgumentException E)
    {
      throw new CalendarException(207, "Invalid hexadecimal data. " + E.getMessage());
    }
  }
}
