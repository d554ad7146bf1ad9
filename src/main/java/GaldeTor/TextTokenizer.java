/*
 * Hands out delimited tokens from one text, with its position kept between calls. setText restarts
 * at the beginning, and hasMoreTokens is checked before each nextToken. Quotes are not removed
 * from tokens. Example: a,"b,c",d gives a, then "b,c" with its quotes, then d.
 */
package GaldeTor;

/**
 * Splits text at a delimiter character one token at a time. A delimiter inside double quotes
 * does not split.
 */
class TextTokenizer
{
	private String text = "";
	private char delimiter = ',';
	private int position = 0;

	/**
	 * Takes effect from the current position, so it can change partway through a text.
	 */
	public void setDelimiter(char delimiter)
	{
		this.delimiter = delimiter;
	}

	/** Starts over on new text. */
	public void setText(String text)
	{
		this.text = text;
		this.position = 0;
	}

	public boolean hasMoreTokens()
	{
		// A trailing delimiter leaves the position at the end, so the empty field after it is
		// never returned.
		return position < text.length();
	}

	/** The text up to the next delimiter ("" at the end); the delimiter is skipped. */
	public String nextToken()
	{
		boolean quoted = false;
		int start = position;
		while (position < text.length())
		{
			char c = text.charAt(position);
			if (c == '"')
			{
				// A quote is not escaped by doubling; each " just flips the quoted state.
				quoted = !quoted;
			}
			else if (c == delimiter && !quoted)
			{
				position++;
				return text.substring(start, position - 1);
			}
			position++;
		}
		return text.substring(start);
	}

	/** The text after the last token. */
	public String remainder()
	{
		return text.substring(position);
	}
}
