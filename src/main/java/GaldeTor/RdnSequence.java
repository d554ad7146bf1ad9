/*
 * A SEQUENCE OF RelativeDistinguishedName written with tag 48. encode rejects any other element
 * type with CalendarException code 222 before anything reaches the output.
 */
package GaldeTor;

class RdnSequence extends SequenceOf
{
	public RdnSequence()
	{
		tag = 48;
	}
	
	@Override
	public void encode(BerBuffer output) throws CalendarException
	{
		BerBuffer dst = new BerBuffer();
		
		// Items go into a scratch buffer, so output only ever receives the complete tagged
		// sequence.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) instanceof RelativeDistinguishedName)
			{
				((RelativeDistinguishedName) items.get(i)).encode(dst);
			}
			else
			{
				throw new CalendarException(222, "Type validation error in RDNSequence.");
			}
		}
		
		dst.setTag(tag);
		output.write(dst.toArray());
	}
	
	@Override
	protected AsnComponent newComponent()
	{
		// Returns a fresh RelativeDistinguishedName each time the base class asks for a new
		// component.
		return new RelativeDistinguishedName();
	}
}
