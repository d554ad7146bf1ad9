/*
 * Packet holding a public-key algorithm number, a hash algorithm number and hash bytes. decodeBody
 * reads one byte per algorithm and then the rest into hash, and encodeBody writes the same layout,
 * so the two must change together. Each getter calls ensureParsed first, so the fields are decoded
 * on demand before being returned. toString lists both algorithm names and the hash in hex.
 */
package GaldeTor;

class PublicKeyDigestInfo extends Packet
{
    private int publicKeyAlg;
    private int hashAlg;
    private DigestBuffer hash = new DigestBuffer();

    public PublicKeyDigestInfo()
    {
        super();
        configure(31, false);
        // Both algorithm numbers stay 0 until the body is decoded.
        publicKeyAlg = 0;
        hashAlg = 0;
    }

    public int getPublicKeyAlg()
    {
        ensureParsed();
        return publicKeyAlg;
    }

    public int getHashAlg()
    {
        ensureParsed();
        return hashAlg;
    }

    public byte[] getHash()
    {
        ensureParsed();
        return hash.getBytes();
    }

    public int getHashLength()
    {
        ensureParsed();
        return hash.length();
    }

    @Override
    protected void encodeBody(DigestBuffer s) throws PgpException
    {
        writeUnsigned(s, publicKeyAlg, 1);
        writeUnsigned(s, hashAlg, 1);
        s.write(hash.getBytes(), hash.length());
    }

    @Override
    protected void decodeBody() throws PgpException
    {
        publicKeyAlg = readUnsigned(1);
        hashAlg = readUnsigned(1);
        hash.clear();
        readInto(hash, -1);
    }

    @Override
    public String toString()
    {
        super.toString();
        text.append("\r\n\t\t\tPublic-key Algorithm: ");
        text.append(AlgorithmNames.publicKeyAlgName(getPublicKeyAlg()));
        text.append("\r\n\t\t\tHash Algorithm: ");
        text.append(AlgorithmNames.hashAlgName(getHashAlg()));
        text.append("\r\n\t\t\tHash: ");
        AlgorithmNames.appendHex(getHash(), getHashLength(), text);
        return text.asString();
    }
}
