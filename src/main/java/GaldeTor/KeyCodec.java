/*
 * Converts DSA key material between DsaParameters byte arrays and text. The DsaParameters convert
 * writes XML, convert(EncodedKey) reads XML or PEM back, and encode writes PEM through the
 * platform DSA KeyFactory. validate is the shared check that p, q and g are present. Every failure
 * while reading becomes PgpException 122, and every failure in encode becomes 105.
 */
package GaldeTor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DSA keys as text: XML (the DSAKeyValue of XML Signature, private value in X) and PEM ("PUBLIC
 * KEY" X.509, "PRIVATE KEY" PKCS#8, "DSA PRIVATE KEY" OpenSSL). DsaParameters.x is the public
 * value (XML Y) and y the private one (XML X).
 */
public class KeyCodec
{
	/**
	 * Matches one element case-insensitively, and the back-reference makes the closing tag repeat
	 * the same letter. Whitespace around the base64 content is left out of group 2.
	 */
	private static final Pattern XML_FIELD = Pattern.compile("<([PQGYX])>\\s*([^<]*?)\\s*</\\1>", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the label, which BEGIN and END must share. Group 2 is the body, which cannot
	 * contain '-'.
	 */
	private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");

	/** Throws 105 unless p, q and g are set. */
	public static void validate(DsaParameters params)
	{
		// An empty array counts as missing, just like null.
		if (isEmpty(params.p) || isEmpty(params.q) || isEmpty(params.g))
			throw new PgpException(105, "DSA key parameters incorrect.");
	}

	/** The XML form, as UTF-8 bytes. */
	public static byte[] convert(DsaParameters params)
	{
		StringBuilder xml = new StringBuilder("<DSAKeyValue>");
		String[] names = {"P", "Q", "G", "Y", "X"};
		// Values are paired by position with names, so x goes out as Y and y as X.
		byte[][] values = {params.p, params.q, params.g, params.x, params.y};
		// Null or empty values are left out, so a public-only key has no X element.
		for (int i = 0; i < names.length; i++)
			if (!isEmpty(values[i]))
				xml.append('<').append(names[i]).append('>').append(Base64.getEncoder().encodeToString(values[i]))
						.append("</").append(names[i]).append('>');
		return xml.append("</DSAKeyValue>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Parses an XML (format 7) or PEM (17) key into a DsaParameters; throws 122 if it is not one. */
	public static Object convert(EncodedKey key)
	{
		DsaParameters params = new DsaParameters();
		try
		{
			// Any format other than 7 is read as PEM.
			if (key.format == 7)
			{
				Matcher m = XML_FIELD.matcher(key.text);
				while (m.find())
				{
					// The MIME decoder skips line breaks inside the base64 text. If a letter
					// repeats, its later element wins.
					byte[] v = Base64.getMimeDecoder().decode(m.group(2));
					switch (Character.toUpperCase(m.group(1).charAt(0)))
					{
						case 'P': params.p = v; break;
						case 'Q': params.q = v; break;
						case 'G': params.g = v; break;
						case 'Y': params.x = v; break;
						// The pattern allows only P, Q, G, Y and X, so only X reaches the default
						// branch.
						default: params.y = v; break;
					}
				}
			}
			else
			{
				Matcher m = PEM.matcher(key.text);
				// A colon in the body means header lines are present, and such a body is refused.
				if (!m.find() || m.group(2).contains(":"))
					throw new IllegalArgumentException("not a plain PEM key");
				byte[] der = Base64.getMimeDecoder().decode(m.group(2).trim());
				KeyFactory factory = KeyFactory.getInstance("DSA");
				DSAParams group;
				BigInteger pub, priv = null;
				if (m.group(1).equals("PUBLIC KEY"))
				{
					DSAPublicKey k = (DSAPublicKey)factory.generatePublic(new X509EncodedKeySpec(der));
					group = k.getParams();
					pub = k.getY();
				}
				else if (m.group(1).equals("PRIVATE KEY"))
				{
					DSAPrivateKey k = (DSAPrivateKey)factory.generatePrivate(new PKCS8EncodedKeySpec(der));
					group = k.getParams();
					priv = k.getX();
					// PKCS#8 carries only the private value, so the public one is recomputed as
					// g^x mod p.
					pub = group.getG().modPow(priv, group.getP());
				}
				else if (m.group(1).equals("DSA PRIVATE KEY"))
				{
					// SEQUENCE { version, p, q, g, public, private }
					BigInteger[] v = readIntegers(der);
					// Indexes 1 to 5 are used. A sequence with fewer integers throws
					// ArrayIndexOutOfBoundsException, which the catch turns into 122.
					group = new java.security.spec.DSAParameterSpec(v[1], v[2], v[3]);
					pub = v[4];
					priv = v[5];
				}
				else
					throw new IllegalArgumentException(m.group(1));
				// In each PEM form the group, public and private values are stored as byte arrays
				// through CryptoUtils, with the same swap of x and y as in the XML branch.
				params.p = CryptoUtils.toUnsignedBytes(group.getP());
				params.q = CryptoUtils.toUnsignedBytes(group.getQ());
				params.g = CryptoUtils.toUnsignedBytes(group.getG());
				params.x = CryptoUtils.toUnsignedBytes(pub);
				// A public key leaves y null.
				params.y = priv == null ? null : CryptoUtils.toUnsignedBytes(priv);
			}
			// A 105 from validate inside the try is also replaced by 122.
			validate(params);
		}
		catch (Exception ex)
		{
			// Every failure lands here: no regex match, bad base64, a wrong key type, an unknown
			// label or missing parameters.
			throw new PgpException(122, "The specified key is invalid.");
		}
		return params;
	}

	/** The PEM form: "PRIVATE KEY" (PKCS#8) with priv, else "PUBLIC KEY" (X.509). */
	public static String encode(DsaParameters params, boolean priv)
	{
		try
		{
			// The signum 1 reads each array as an unsigned big-endian magnitude, so a leading high
			// bit does not make the value negative.
			BigInteger p = new BigInteger(1, params.p), q = new BigInteger(1, params.q), g = new BigInteger(1, params.g);
			KeyFactory factory = KeyFactory.getInstance("DSA");
			byte[] der;
			// The private key is built from y, and the public key below from x.
			if (priv)
				der = factory.generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, params.y), p, q, g)).getEncoded();
			else
				der = factory.generatePublic(new DSAPublicKeySpec(new BigInteger(1, params.x), p, q, g)).getEncoded();
			String label = priv ? "PRIVATE KEY" : "PUBLIC KEY";
			// The base64 is split into lines of 64 characters, each ended by \n, the usual PEM
			// layout.
			return "-----BEGIN " + label + "-----\n"
					+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
					+ "\n-----END " + label + "-----\n";
		}
		catch (Exception ex)
		{
			throw new PgpException(105, "DSA key parameters incorrect.");
		}
	}

	private static boolean isEmpty(byte[] value)
	{
		return value == null || value.length == 0;
	}

	/** The INTEGERs of a DER SEQUENCE of INTEGERs. */
	private static BigInteger[] readIntegers(byte[] der)
	{
		java.util.List<BigInteger> list = new java.util.ArrayList<BigInteger>();
		// A one-element array serves as a cursor that readLength can move forward.
		int[] pos = {0};
		// 0x30 is the DER SEQUENCE tag, and 0x02 below is the INTEGER tag.
		if (der[pos[0]++] != 0x30)
			throw new IllegalArgumentException("not a SEQUENCE");
		// end is the position just past the sequence content: its length plus the offset after the
		// length bytes.
		int end = readLength(der, pos) + pos[0];
		while (pos[0] < end)
		{
			if (der[pos[0]++] != 0x02)
				throw new IllegalArgumentException("not an INTEGER");
			int len = readLength(der, pos);
			// INTEGER content is two's complement, so the signed constructor is right here. A
			// leading 0x00 keeps a large positive value positive.
			list.add(new BigInteger(java.util.Arrays.copyOfRange(der, pos[0], pos[0] + len)));
			pos[0] += len;
		}
		return list.toArray(new BigInteger[0]);
	}

	private static int readLength(byte[] der, int[] pos)
	{
		// The short form is a single byte below 0x80. In the long form, the low seven bits count
		// the length bytes that follow, so 0x82 0x01 0x23 gives 0x0123, which is 291.
		int b = der[pos[0]++] & 0xFF;
		if (b < 0x80)
			return b;
		int len = 0;
		for (int i = 0; i < (b & 0x7F); i++)
			len = (len << 8) | (der[pos[0]++] & 0xFF);
		return len;
	}
}
