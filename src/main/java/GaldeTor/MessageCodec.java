/*
 * Codec for an ASN.1 SEQUENCE (tag 48) that holds a header, a body and an optional trailing
 * element. encode writes the parts into a scratch stream, tags it, then appends it to the output.
 * decode opens the nested sequence, reads the parts in the same order, and sets the optional
 * part's presence from the tag that follows the body.
 */
package GaldeTor;

class MessageCodec extends AsnCodec
{
	HeaderCodec headerCodec;
	BodyCodec bodyCodec;
	OptionalCodec optionalCodec;
	
	public MessageCodec()
	{
		headerCodec = new HeaderCodec();
		bodyCodec = new BodyCodec();
		optionalCodec = new OptionalCodec();
		tag = 48;
	}
	
	@Override
	public void encode(AsnStream output) throws ExceptionText
	{
		AsnStream dst = new AsnStream();
		
		// Header before body; decode relies on this same order.
		headerCodec.encode(dst);
		bodyCodec.encode(dst);
		
		if (optionalCodec.isPresent())
		{
			optionalCodec.encode(dst);
		}
		
		dst.setTag(tag);
		output.append(dst.getData(), dst.getOffset(), dst.getLength(), dst.getFlags());
	}
	
	@Override
	public void decode(AsnStream input) throws ExceptionText
	{
		AsnStream dst = input.readNested();
		
		readHeader(dst);
		headerCodec.decode(dst);
		bodyCodec.decode(dst);
		
		// The optional part counts as present only when the next tag is 2.
		if (dst.peekTag() == 2)
		{
			optionalCodec.setPresent(true);
			optionalCodec.decode(dst);
		}
		else
		{
			optionalCodec.setPresent(false);
		}
		
		// Closes the nested read once every part has been consumed.
		dst.endNested();
	}
}
