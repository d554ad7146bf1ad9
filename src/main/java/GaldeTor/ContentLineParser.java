package GaldeTor;

class ContentLineParser
{
	//***************************************************************************
	// Fields
	//***************************************************************************

	private ContentLineHandler handler;
	private TextTokenizer delimiter;

	//***************************************************************************
	// Constructors
	//***************************************************************************

	public ContentLineParser(ContentLineHandler handler)
	{
		this.handler = handler;
		this.delimiter = new TextTokenizer();
	}

	//***************************************************************************
	// Methods
	//***************************************************************************

	public void parse(String data) {
		// File folding/unfolding algorythm. Rejoin all lines that start with a space
		String foldedData = data.replaceAll("\r\n ", "");
		int startIndex = 0, endIndex = 0;
		
		while (startIndex < foldedData.length())
		{
			endIndex = foldedData.indexOf("\r\n", startIndex);
			if (endIndex == -1)
			{
				endIndex = foldedData.length();
			}
			String line = foldedData.substring(startIndex, endIndex);
			parseLine(line.trim());
			startIndex = endIndex + 2;
		}
	}

	//***************************************************************************
	// Internal Methods
	//***************************************************************************

	private void parseLine(String line)
	{
		this.delimiter.setDelimiter(':');
		this.delimiter.setText(line);
		
		String name = this.delimiter.nextToken();
		String value = this.delimiter.remainder();
		
		this.delimiter.setDelimiter(';');
		this.delimiter.setText(name);
		
		if (this.handler != null)
		{
			if (this.delimiter.hasMoreTokens())
			{
				this.handler.onProperty(this.delimiter.nextToken(), value);
			}
			
			while (this.delimiter.hasMoreTokens())
			{
				NameValuePair pair = splitAt(this.delimiter.nextToken(), '=');
				this.handler.onParameter(pair.name, pair.getValue());
			}
		}
	}
	
	private NameValuePair splitAt(String source, char delimiter) {
		TextTokenizer parser = new TextTokenizer();
		NameValuePair split = new NameValuePair();
		
		parser.setDelimiter(delimiter);
		parser.setText(source);
		
		if (parser.hasMoreTokens()) {
			split.name = parser.nextToken();
		}
		
		split.value = parser.remainder();
		
		return split;
	}
}
