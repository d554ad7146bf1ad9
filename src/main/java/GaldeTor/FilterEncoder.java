/*
 * Parses RFC 4515 filter text byte by byte with a single cursor, pos, and builds the matching BER
 * element as it goes. parseFilter handles one parenthesised filter and recurses for the children
 * of &, | and !. parseItem picks the comparison from the operator after the attribute, and
 * parseValues reads the value with its '*' splits and \XX escapes. Errors report the cursor
 * position, and encode is the entry point because it also demands that the filter end exactly at
 * the end of the text.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes an LDAP search filter in its string form (RFC 4515) as the BER Filter of RFC 4511.
 */
public class FilterEncoder
{
  private final byte[] text;
  private int pos;

  public FilterEncoder(byte[] filterText, int start)
  {
    this.text = filterText;
    this.pos = start;
  }

  public BerBuffer encode() throws CalendarException
  {
    BerBuffer filter = parseFilter();
    if (pos != text.length)
      throw error("text after the filter");
    return filter;
  }

  private CalendarException error(String what)
  {
    return new CalendarException(208, "Invalid search filter at " + pos + ": " + what + ".");
  }

  private int peek()
  {
    return (pos < text.length ? text[pos] : -1);
  }

  private void expect(char c)
  {
    if (peek() != c)
      throw error("'" + c + "' expected");
    pos++;
  }

  private BerBuffer parseFilter()
  {
    expect('(');
    BerBuffer filter = new BerBuffer();
    // kind is 0 for &, 1 for | and 2 for !, so 0xA0 + kind gives the and, or and not tags; for !,
    // the loop condition stops after one child. Example: "(&(a=1)(b=2))" reads two children, then
    // the closing ')'.
    int kind = "&|!".indexOf(peek());
    if (kind >= 0)
    {
      pos++;
      // The first child is parsed whether or not a '(' follows, so "(&)" fails at the ')' with a
      // "'(' expected" error.
      do
        filter.append(parseFilter());
      while ((kind < 2) && (peek() == '('));
      filter.setTag(0xA0 + kind);
    }
    else
      parseItem(filter);
    expect(')');
    return filter;
  }

  private void parseItem(BerBuffer filter)
  {
    int start = pos;
    // The attribute ends at the first operator or parenthesis, so it can be empty; only the
    // equality forms reject that.
    while ((pos < text.length) && ("=~<>:()".indexOf(text[pos]) < 0))
      pos++;
    byte[] attribute = Arrays.copyOfRange(text, start, pos);
    int op = peek();
    if (op == ':')
    {
      parseExtensible(filter, attribute);
      return;
    }
    // For ~=, >= and <= only the text before any '*' is written as the value.
    if ((op == '~') || (op == '>') || (op == '<'))
    {
      pos++;
      expect('=');
      filter.writeOctets(attribute);
      filter.writeOctets(parseValues().get(0));
      filter.setTag(op == '~' ? 0xA8 : op == '>' ? 0xA5 : 0xA6);
      return;
    }
    expect('=');
    List<byte[]> parts = parseValues();
    if (attribute.length == 0)
      throw error("attribute expected");
    // One part means the value had no '*': "(cn=Bob)" is an equality match.
    if (parts.size() == 1)
    {
      filter.writeOctets(attribute);
      filter.writeOctets(parts.get(0));
      filter.setTag(0xA3);
    }
    else if ((parts.size() == 2) && (parts.get(0).length == 0) && (parts.get(1).length == 0))
    {
      // "(cn=*)" splits into two empty parts and becomes a present filter holding the bare
      // attribute bytes, not an octet string.
      filter.write(attribute);
      filter.setTag(0x87);
    }
    else
    {
      // "(cn=ab*c*d)" gives parts ab, c, d tagged initial (0x80), any (0x81) and final (0x82).
      // Empty parts are left out, so "(cn=*x)" holds only the final x.
      BerBuffer substrings = new BerBuffer();
      for (int i = 0; i < parts.size(); i++)
        if (parts.get(i).length > 0)
          substrings.writeTaggedOctets(parts.get(i), (i == 0 ? 0x80 : i == parts.size() - 1 ? 0x82 : 0x81));
      substrings.endSequence();
      filter.writeOctets(attribute);
      filter.append(substrings);
      filter.setTag(0xA4);
    }
  }

  // attr [":dn"] [":" rule] ":=" value, or [":dn"] ":" rule ":=" value
  private void parseExtensible(BerBuffer filter, byte[] attribute)
  {
    byte[] rule = null;
    boolean dnAttributes = false;
    while (true)
    {
      // Each token must be preceded by ':', and the loop ends at ":=". For
      // "(cn:dn:caseExactMatch:=Fred)" it reads dn, then the rule, then stops with pos on '='. A
      // second non-dn token replaces the first rule.
      expect(':');
      if (peek() == '=')
        break;
      int start = pos;
      while ((pos < text.length) && (text[pos] != ':') && (text[pos] != '='))
        pos++;
      String token = new String(text, start, pos - start);
      if (token.equalsIgnoreCase("dn"))
        dnAttributes = true;
      else
        rule = token.getBytes();
    }
    // Steps past the '=' of ":=" that the loop stopped on.
    pos++;
    if (rule != null)
      filter.writeTaggedOctets(rule, 0x81);
    if (attribute.length > 0)
      filter.writeTaggedOctets(attribute, 0x82);
    filter.writeTaggedOctets(parseValues().get(0), 0x83);
    if (dnAttributes)
      filter.writeTaggedBoolean(true, 0x84);
    filter.setTag(0xA9);
  }

  // the value up to ')', split at each '*', with \XX escapes decoded
  private List<byte[]> parseValues()
  {
    List<byte[]> parts = new ArrayList<byte[]>();
    ByteArrayOutputStream part = new ByteArrayOutputStream();
    while ((peek() != ')') && (peek() != -1))
    {
      int c = text[pos++];
      if (c == '*')
      {
        parts.add(part.toByteArray());
        part.reset();
      }
      else if (c == '\\')
      {
        // Both hex digits must lie inside the text: "\2a" writes the byte 0x2A, and a trailing
        // "\2" fails.
        int high = (pos + 2 > text.length ? -1 : Character.digit(text[pos], 16));
        int low = (pos + 2 > text.length ? -1 : Character.digit(text[pos + 1], 16));
        if ((high < 0) || (low < 0))
          throw error("hex escape expected");
        part.write(high * 16 + low);
        pos += 2;
      }
      else
        part.write(c);
    }
    // The last part is always added, so the list is never empty and get(0) in the callers always
    // finds an element.
    parts.add(part.toByteArray());
    return parts;
  }
}
