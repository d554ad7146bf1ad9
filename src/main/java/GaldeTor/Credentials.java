/*
 * Holds a user, source and password triple, with null arguments replaced by empty strings. Two
 * static helpers are offered: one decodes a hex string that has a one-character prefix into bytes,
 * and one turns a password into a "*"-prefixed hex digest.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;

public class Credentials
{
	public String user;
	public String source;
	public String password;
	
	public Credentials(String user, String source, String password)
	{
		this.user = ExceptionFormatter.valueOrDefault(user, "");
		this.source = ExceptionFormatter.valueOrDefault(source, "");
		this.password = ExceptionFormatter.valueOrDefault(password, "");
	}
	
	public static byte[] hexToBytes(String hexString)
	{
		byte[] bytes = null;
		
		if ((hexString != null) && (hexString.length() > 0))
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			// Skips the leading marker character
			for (int index = 1; (index < hexString.length()); index += 2)
			{
				try {
					String hexByte = hexString.substring(index, index + 2);
					Integer result = Integer.valueOf(hexByte, 16);
					output.write(new byte[] { result.byteValue() });
				}
				catch (Exception e) {}
			}
			
			// Null or empty input returns null; any other input returns an array, which may be
			// empty.
			bytes = output.toByteArray();
		}
		
		// As bytes
		return bytes;
	}
	
	public static String passwordHash(String password)
	{
		try {
			// A null password returns null; if hashing throws, the original password string is
			// returned unchanged.
			if (password == null) return password;
			HashAlgorithm md5 = Hashes.create();
			// The hash is applied twice, the second time to the raw bytes of the first digest.
			byte[] MD5 = md5.computeHash(md5.computeHash(ExceptionFormatter.toBytes(password, "US-ASCII")));
			if (MD5 == null) return null;
			
			// Perform hex encoding
			StringBuilder result = new StringBuilder();
			result.append("*");
			for (int index = 0; (index < MD5.length); index++)
			{
				// OR-ing with 0xffffff00 forces eight hex digits, so substring(6) is always the
				// two low digits: the byte 0x0a gives "ffffff0a", which becomes "0a".
				String code = Integer.toHexString(0xff & MD5[index] | 0xffffff00);
				result.append(code.substring(6));
			}
			password = result.toString();
		}
		catch (Exception e) {}
		
		// As string
		return password;
	}
	
	@Override
	public Credentials clone()
	{
		// Goes through the constructor, so the copy shares the same String instances.
		return new Credentials(user, source, password);
	}
}
