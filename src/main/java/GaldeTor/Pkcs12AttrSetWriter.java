/*
 * Encodes a set of PKCS#12 attributes under the ASN.1 SET tag: each element is encoded into a
 * scratch buffer, and that buffer is then tagged and written to the caller's buffer in one step.
 */
package GaldeTor;

class Pkcs12AttrSetWriter extends Asn1SetOf {
	public Pkcs12AttrSetWriter()
	{ tag = 0x31; }
	
	@Override
	public void encode(BerBuffer buffer) throws CalendarException
	{
		BerBuffer bb = new BerBuffer();
		
		for (int i = 0; i < elements.size(); ++i)
		{
			// Every element must be an attribute; any other type aborts the encode before anything
			// has been written to the caller's buffer.
			if (!(elements.get(i) instanceof Pkcs12Attribute)){
				throw new CalendarException(222, "Type validation error in PKCS12AttrSet.");
			}
			((Pkcs12Attribute)elements.get(i)).encode(bb);
		}

		bb.applyTag(tag);
		buffer.write(bb.toByteArray());
	}
	
	@Override
	protected BaseDecoder createElement() {
		return new Pkcs12Attribute();
	}
}
