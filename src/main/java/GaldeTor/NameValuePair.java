package GaldeTor;

/**
 * A name/value pair split from a content line; NameValueHolder with a getter.
 */
class NameValuePair extends NameValueHolder
{
	public String getValue()
	{
		return value;
	}
}
