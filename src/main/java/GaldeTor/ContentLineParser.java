/*
 * Parses CRLF-separated content lines of the form "name;param=value:value" and reports them to a
 * ContentLineHandler. parse first joins folded lines, then cuts the text at each CRLF and hands
 * each trimmed line to parseLine. parseLine splits the line at the first ':' and then splits the
 * name part at ';', using one shared TextTokenizer whose delimiter and text are reset on every
 * use. The handler gets the property callback before any parameter callbacks for that line.
 * Because the tokenizer is shared state, one instance must not parse on two threads at once.
 */
package GaldeTor;

class ContentLineParser
{
	//***************************************************************************
	// Fields
	//***************************************************************************

	private ContentLineHandler handler;
	private TextTokenizer tokenizer;

	//***************************************************************************
	// Constructors
	//***************************************************************************

	public ContentLineParser(ContentLineHandler handler)
	{
		this.handler = handler;
		this.tokenizer = new TextTokenizer();
	}

	//***************************************************************************
	// Methods
	//***************************************************************************

	public void parse(String data) {
		// File folding/unfolding algorythm. Rejoin all lines that start with a space
		String unfoldedData = data.replaceAll("\r\n ", "");
		int startIndex = 0, endIndex = 0;
		
		while (startIndex < unfoldedData.length())
		{
			endIndex = unfoldedData.indexOf("\r\n", startIndex);
			if (endIndex == -1)
			{
				// The last line may have no trailing CRLF, so it runs to the end of the text.
				endIndex = unfoldedData.length();
			}
			String line = unfoldedData.substring(startIndex, endIndex);
			parseLine(line.trim());
			// Steps past the two CRLF characters. A trailing CRLF makes startIndex equal the
			// length, so no empty last line is emitted, but an empty line between two CRLFs is
			// still passed to parseLine.
			startIndex = endIndex + 2;
		}
	}

	//***************************************************************************
	// Internal Methods
	//***************************************************************************

	private void parseLine(String line)
	{
		this.tokenizer.setDelimiter(':');
		this.tokenizer.setText(line);
		
		// For "NOTE;LANG=en:a" the name part is "NOTE;LANG=en" and the value is whatever
		// remainder() yields after that first token.
		String name = this.tokenizer.nextToken();
		String value = this.tokenizer.remainder();
		
		this.tokenizer.setDelimiter(';');
		this.tokenizer.setText(name);
		
		if (this.handler != null)
		{
			// The first ';' token is the property name; with no handler nothing is reported at
			// all.
			if (this.tokenizer.hasMoreTokens())
			{
				this.handler.onProperty(this.tokenizer.nextToken(), value);
			}
			
			while (this.tokenizer.hasMoreTokens())
			{
				// For the token "LANG=en" this reports onParameter("LANG", "en").
				NameValueHolder pair = splitAt(this.tokenizer.nextToken(), '=');
				this.handler.onParameter(pair.name, pair.getValue());
			}
		}
	}
	
	/**
	 * Uses its own tokenizer so that the shared one, still walking the parameter list in
	 * parseLine, keeps its position.
	 */
	private NameValueHolder splitAt(String source, char delimiter) {
		TextTokenizer parser = new TextTokenizer();
		NameValueHolder split = new NameValueHolder();
		
		parser.setDelimiter(delimiter);
		parser.setText(source);
		
		if (parser.hasMoreTokens()) {
			split.name = parser.nextToken();
		}
		
		// name stays null when the source yields no token.
		split.value = parser.remainder();
		
		return split;
	}
}
