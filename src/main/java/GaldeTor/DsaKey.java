/*
 * Holds the DSA components p, q, g, x and y in buffers and converts them to and from key text.
 * Imports check the text's opening with validateKeyFormat, then read PEM text through importText
 * and other text through decodeParameters; both paths end in loadParameters, which copies and
 * normalizes the components. Exports gather the components with storeParameters and, depending on
 * the encoding field, write them with KeyCodec.convert or KeyCodec.encode. In this code y is the
 * component kept only when the private part is included.
 */
package GaldeTor;

public class DsaKey
	extends PgpPacketBase
	implements DsaPublicKey
{
	/**
	 * Key components; an empty buffer means the component is absent.
	 */
	private DigestBuffer	p, q, g, x, y;
	/**
	 * Output buffers reused by the exports and cleared before each one.
	 */
	private DigestBuffer	publicKeyText, privateKeyText;
	/**
	 * 0 selects writeKeyTo on export; any other value selects encodeKeyTo.
	 */
	private int encoding;

	public DsaKey()
	{
		p = new DigestBuffer();
		q = new DigestBuffer();
		g = new DigestBuffer();
		x = new DigestBuffer();
		y = new DigestBuffer();
		publicKeyText = new DigestBuffer();
		privateKeyText = new DigestBuffer();
		this.reset();
		encoding = 0;
	}

	/**
	 * Leaves y empty, so the key counts as public-only and exportPrivateKey returns an empty
	 * string.
	 */
	public DsaKey(byte[] p, byte[] q, byte[] g, byte[] x)
	{
		this();
		this.p.setBytes(p);
		this.q.setBytes(q);
		this.g.setBytes(g);
		this.x.setBytes(x);
	}

	public DsaKey(byte[] p, byte[] q, byte[] g, byte[] x, byte[] y)
	{
		this();
		this.p.setBytes(p);
		this.q.setBytes(q);
		this.g.setBytes(g);
		this.x.setBytes(x);
		this.y.setBytes(y);
	}

	public byte[] getG()
	{
		return toBytes(g);
	}

	public void setG(byte[] g)
	{
		assignValue(this.g, g, 0, g == null ? 0 : g.length);
	}

	public byte[] getP()
	{
		return toBytes(p);
	}

	public void setP(byte[] p)
	{
		assignValue(this.p, p, 0, p == null ? 0 : p.length);
	}

	public byte[] getQ()
	{
		return toBytes(q);
	}

	public void setQ(byte[] q)
	{
		assignValue(this.q, q, 0, q == null ? 0 : q.length);
	}

	public byte[] getY()
	{
		return toBytes(y);
	}

	public void setY(byte[] y)
	{
		assignValue(this.y, y, 0, y == null ? 0 : y.length);
	}

	public byte[] getX()
	{
		return toBytes(x);
	}

	public void setX(byte[] x)
	{
		assignValue(this.x, x, 0, x == null ? 0 : x.length);
	}
	
	public int getEncoding()
	{
		return this.encoding;
	}
	
	public void setEncoding(int value)
	{
		this.encoding = value;
	}
	
	/* Returns: Public key in XML or PEM format */
	public String exportPublicKey()
	{
		// A key with no components exports an empty string instead of failing.
		if (this.isEmpty())
		{
			return "";
		}
		this.publicKeyText.clear();
		if (this.encoding == 0)
		{
			this.writeKeyTo(false, this.publicKeyText);
		}
		else
		{
			this.encodeKeyTo(false, this.publicKeyText);
		}
		return this.publicKeyText.toText();
	}

	/* Returns: Private key in XML or PEM format */
	public String exportPrivateKey()
	{
		// isPublicOnly is true whenever y is empty, so such a key exports an empty string.
		if (this.isPublicOnly())
		{
			return "";
		}
		this.privateKeyText.clear();
		if (this.encoding == 0)
		{
			this.writeKeyTo(true, this.privateKeyText);
		}
		else
		{
			this.encodeKeyTo(true, this.privateKeyText);
		}
		return this.privateKeyText.toText();
	}
	
	/* key: Public key in XML or PEM format */
	public void importPublicKey(String key)
	{
		// Null or empty text is ignored; text with the wrong opening makes validateKeyFormat throw
		// PgpException 122 before any component changes.
		if (key == null || key.length() <= 0)
		{
			return;
		}
		this.validateKeyFormat(key, false);
		if (KeyFormats.isPemText(key))
		{
			this.importText(key, false);
		}
		else
		{
			this.tryImport(key, false);
		}
	}

	/* key: Private key in XML or PEM format */
	public void importPrivateKey(String key)
	{
		if (key == null || key.length() <= 0)
		{
			return;
		}
		this.validateKeyFormat(key, true);
		if (KeyFormats.isPemText(key))
		{
			this.importText(key, true);
		}
		else
		{
			this.tryImport(key, true);
		}
	}

	/**
	 * Clears all internal buffers.
	 */
	public void reset()
	{
		p.clear();
		q.clear();
		g.clear();
		x.clear();
		y.clear();
		publicKeyText.clear();
		privateKeyText.clear();
	}
	
	/**
	 * True only when all five components are empty.
	 */
	public boolean isEmpty()
	{
		if ((this.p.length() <= 0) && (this.q.length() <= 0) && (this.g.length() <= 0) &&
                (this.x.length() <= 0) && (this.y.length() <= 0))
		{
			return true;
		}
		return false;
	}

	/* Returns: Whether the key only includes the public key parameters */
	public boolean isPublicOnly()
	{
		// Public-only means empty or with y empty, whatever x holds.
		if (!this.isEmpty() && this.y.length() > 0)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		DsaKey copy = (DsaKey)super.clone();
		// The copy gets buffers of its own, so a setter or reset on it leaves this key unchanged.
		copy.p = new DigestBuffer();
		copy.q = new DigestBuffer();
		copy.g = new DigestBuffer();
		copy.x = new DigestBuffer();
		copy.y = new DigestBuffer();
		copy.publicKeyText = new DigestBuffer();
		copy.privateKeyText = new DigestBuffer();
		// Components are copied through the getters and setters; the copy's exported-text buffers
		// start empty.
		copy.setP(this.getP());
		copy.setQ(this.getQ());
		copy.setG(this.getG());
		copy.setX(this.getX());
		copy.setY(this.getY());
		return copy;
	}
	
	private byte[] toBytes(DigestBuffer value)
	{
		return value.getBytes();
	}

	/**
	 * Null or zero-length input clears the buffer; otherwise the range is copied, so later changes
	 * to the caller's array do not reach the key. A range past the array's end throws PgpException
	 * 105; the setters pass the full length, so they never reach it.
	 */
	private void assignValue(DigestBuffer buffer, byte[] value, int offset, int valueLength)
	{
		if ((value == null) || (valueLength <= 0))
		{
			buffer.clear();
		}
		else
		{
            if (offset + valueLength > value.length)
            {
                throw new PgpException(105, "DSA key parameters incorrect.");
            }
			buffer.setBytes(ByteUtil.copyRange(value, offset, valueLength));
		}
	}

	private void writeKeyTo(boolean includePrivate, DigestBuffer destination)
	{
		DsaParameters dsaParams = new DsaParameters();
		this.storeParameters(dsaParams, includePrivate);
		encodeParameters(dsaParams, destination);
	}

	/**
	 * Decodes the raw text through decodeParameters and loads it; text whose buffer length is 0
	 * loads nothing.
	 */
	private void tryImport(String key, boolean includePrivate)
	{
		DigestBuffer keyText = new DigestBuffer();
		keyText.setText(key);
		if (keyText.length() > 0)
		{
			this.loadParameters(decodeParameters(key), includePrivate);
		}
	}
	
	/**
	 * Unlike writeKeyTo, throws PgpException 102 for an empty key.
	 */
	public void encodeKeyTo(boolean includePrivate, DigestBuffer destination)
	{
		if (this.isEmpty())
		{
			throw new PgpException(102, "No Key specified.");
		}
		DsaParameters dsaParams = new DsaParameters();
		this.storeParameters(dsaParams, includePrivate);
		destination.setText(KeyCodec.encode(dsaParams, includePrivate));
	}

	public void importText(String data, boolean includePrivate)
	{
		DsaParameters dsaParams = (DsaParameters)KeyCodec.convert(new EncodedKey(17, data, "", "*"));
		this.loadParameters(dsaParams, includePrivate);
	}

	/**
	 * Ends the reading of a key that a subclass (DsaKeyDecoder) decoded into the components: checks
	 * p, q and g and drops leading zero octets. The DER forms it reads are not encrypted, so the
	 * password is not used.
	 */
	protected void initialize(String password)
	{
		DsaParameters dsaParams = new DsaParameters();
		this.storeParameters(dsaParams, true);
		this.loadParameters(dsaParams, true);
	}

	public void loadAllParameters(DsaParameters params)
	{
		this.loadParameters(params, true);
	}
	
	/**
	 * p, q, g and x are always overwritten, and a null field clears its component. y is replaced
	 * only when includePrivate is true; otherwise it is cleared, so a public key imported over a
	 * private one is public-only. All five are normalized afterwards.
	 */
	public void loadParameters(DsaParameters params, boolean includePrivate)
	{
		this.setP(params.p);
		this.setQ(params.q);
		this.setG(params.g);
		this.setX(params.x);
		if (includePrivate)
		{
			this.setY(params.y);
		}
		else
		{
			this.y.clear();
		}
		
		KeyFormats.normalize(this.p);
        KeyFormats.normalize(this.q);
        KeyFormats.normalize(this.g);
        KeyFormats.normalize(this.x);
        KeyFormats.normalize(this.y);
	}

	public void storeAllParameters(DsaParameters dsaParams)
	{
		this.storeParameters(dsaParams, true);
	}

	/**
	 * Copies only non-empty components into dsaParams, leaving its other fields as they were, and
	 * copies y only when includePrivate is true; the result is then passed to KeyCodec.validate.
	 */
	public void storeParameters(DsaParameters dsaParams, boolean includePrivate)
	{
		if (this.p.length() > 0)
		{
			dsaParams.p = this.getP();
		}
		
		if (this.q.length() > 0)
		{
			dsaParams.q = this.getQ();
		}
		
		if (this.g.length() > 0)
		{
			dsaParams.g = this.getG();
		}
		
		if (this.x.length() > 0)
		{
			dsaParams.x = this.getX();
		}
		
		if (includePrivate && this.y.length() > 0)
		{
			dsaParams.y = this.getY();
		}

		KeyCodec.validate(dsaParams);
	}

	public static void encodeParameters(DsaParameters parameters, DigestBuffer destination)
	{
		destination.write(KeyCodec.convert(parameters));
	}
	
	public static DsaParameters decodeParameters(String encodedParameters)
	{
		return (DsaParameters)KeyCodec.convert(new EncodedKey(7, encodedParameters, "", "*"));
	}
	
	/**
	 * Looks only at the opening of the trimmed text. A private key must start with one of the two
	 * PEM private openings, or be XML with an <X> or <x> tag after the root tag; a public key must
	 * start with "-----BEGIN DSA", "-----BEGIN PUBLIC" or the XML root tag. Anything else throws
	 * PgpException 122.
	 */
	private void validateKeyFormat(String key, boolean expectPrivate)
	{
		boolean valid = false;
		DigestBuffer keyDoc = new DigestBuffer();
		keyDoc.setText(key);
		keyDoc.trim();
		if (expectPrivate)
		{
			final String pemDsaPrivateStart1 = "-----BEGIN DSA PRIVATE";
			final String pemPrivateStart2 = "-----BEGIN PRIVATE";
			final String xmlRootTagStart = "<DSAKeyValue>";
	
			if (keyDoc.startsWith(pemDsaPrivateStart1) || keyDoc.startsWith(pemPrivateStart2))
			{
				valid = true;
			}
			else if (keyDoc.startsWith(xmlRootTagStart))
			{
				final String xmlPrivate1 = "<X>";
				final String xmlPrivate2 = "<x>";
				valid = (keyDoc.indexOf(xmlPrivate1) > 0 || keyDoc.indexOf(xmlPrivate2) > 0);
			}
		}
		else
		{
			final String pemDsaStart = "-----BEGIN DSA";
			final String pemPublic = "-----BEGIN PUBLIC";
			final String xmlRootTag = "<DSAKeyValue>";
		
			valid = ((keyDoc.startsWith(pemDsaStart)) ||
					(keyDoc.startsWith(pemPublic)) || 
					(keyDoc.startsWith(xmlRootTag)));
		}

		if (!valid)
		{
			throw new PgpException(122, "The specified key is invalid.");
		}
	}
}
