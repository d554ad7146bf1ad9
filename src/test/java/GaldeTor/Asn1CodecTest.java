/*
 * Round-trip tests for the codec classes. Most tests build a structure with BouncyCastle or the
 * JDK, decode its DER with the codec, check fields, re-encode it and compare byte for byte. Others
 * go the other way and let BouncyCastle read what the codec wrote. The rest pin the error codes
 * for unsupported bag or name types, truncated input and a wrong item type.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.*;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cms.CMSCompressedDataParser;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.junit.jupiter.api.Test;

/** The ASN.1 codecs, each checked against BouncyCastle. */
class Asn1CodecTest {

  /**
   * DER rather than BER, so the expected bytes are the single encoding the codecs must reproduce.
   */
  private static byte[] der(ASN1Encodable e) throws Exception {
    return e.toASN1Primitive().getEncoded(ASN1Encoding.DER);
  }

  private static byte[] bytes(BerBuffer b) {
    return b.toByteArray();
  }

  @Test
  void cmsCompressedDataStreamsWhatBouncyCastleExpands() throws Exception {
    StringBuilder body = new StringBuilder();
    // Appends lines with varying numbers until the text passes 200,000 characters, giving a large
    // body to stream.
    for (int i = 0; body.length() < 200_000; i++) {
      body.append("line ").append(i * 7919 % 10007).append('\n');
    }
    String head = "Content-Type: text/plain\r\n\r\n";
    CmsDataInputStream in = new CmsDataInputStream(
        new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)), head);
    // The head is part of the compressed content, so it must come back in front of the body.
    byte[] cms = in.readAllBytes();
    byte[] back = new CMSCompressedDataParser(cms).getContent(new ZlibExpanderProvider())
        .getContentStream().readAllBytes();
    assertEquals(head + body, new String(back, StandardCharsets.UTF_8));
    // The output must be under half the input size, so the content was really compressed and not
    // just stored.
    assertTrue(cms.length < body.length() / 2);
  }

  @Test
  void pkcs12BagsAttributesAndMacDataMatchBouncyCastle() throws Exception {
    // DERSet sorts its members by encoding: the localKeyId attribute (30 12 ...) is shorter than
    // friendlyName (30 1B ...) and sorts first, which is why index 1 below is friendlyName,
    // ...9.20.
    ASN1Set attrs = new DERSet(new ASN1Encodable[] {
        new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString("my key"))),
        new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(new byte[] {1, 2, 3})))});
    EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(
        PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new PKCS12PBEParams(new byte[8], 2048)), new byte[40]);
    byte[] keyBag = der(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, epki, attrs));
    SafeContentsParser bag = new SafeContentsParser();
    // parse returns the bytes consumed; equal to the length means nothing was left over.
    assertEquals(keyBag.length, bag.parse(keyBag, 0));
    assertTrue(bag.done);
    assertEquals(40, ((ShroudedKeyBag) bag.bagValue.value).data.content.length);
    assertEquals(2, bag.attributes.elements.size());
    assertEquals("1.2.840.113549.1.9.20", ((Pkcs12Attribute) bag.attributes.elements.get(1)).attrId.value);
    BerBuffer out = new BerBuffer();
    bag.writeTo(out);
    // The same attributes in the same sorted order must give back identical bytes.
    assertArrayEquals(keyBag, bytes(out));

    // A cert bag written by the codec is read by BouncyCastle.
    SafeContentsParser certBag = new SafeContentsParser();
    // The certBag type with an X.509 certificate id; the certificate itself is only an empty
    // SEQUENCE, 30 00.
    certBag.bagId.value = "1.2.840.113549.1.12.10.1.3";
    CertificateBag cert = new CertificateBag();
    cert.certId.value = "1.2.840.113549.1.9.22.1";
    ((BaseDecoder) cert.certValue.value).content = new byte[] {0x30, 0};
    certBag.bagValue.value = cert;
    Pkcs12Attribute name = new Pkcs12Attribute();
    name.attrId.value = "1.2.840.113549.1.9.20";
    // Tag 0x1E is BMPString, whose content is UTF-16BE, so BouncyCastle reads "me" back.
    BaseDecoder bmp = new BaseDecoder(0x1E);
    bmp.content = "me".getBytes(StandardCharsets.UTF_16BE);
    name.attrValues.elements.add(bmp);
    certBag.attributes.elements.add(name);
    out = new BerBuffer();
    certBag.writeTo(out);
    SafeBag bc = SafeBag.getInstance(bytes(out));
    assertEquals(PKCSObjectIdentifiers.certBag, bc.getBagId());
    // BouncyCastle finds the two bytes inside an OCTET STRING, so the codec wraps the certificate
    // value in one.
    assertArrayEquals(new byte[] {0x30, 0},
        ASN1OctetString.getInstance(CertBag.getInstance(bc.getBagValue()).getCertValue()).getOctets());
    assertEquals("me", Attribute.getInstance(bc.getBagAttributes().getObjectAt(0)).getAttrValues()
        .getObjectAt(0).toString());

    // The iteration count is DEFAULT 1 in PKCS #12 MacData, so 2048 is written out and
    // optionalCodec must see it as present.
    byte[] mac = der(new MacData(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
        DERNull.INSTANCE), new byte[32]), new byte[] {9, 9, 9, 9}, 2048));
    MessageCodec codec = new MessageCodec();
    codec.decode(new AsnStream(mac));
    assertTrue(codec.optionalCodec.isPresent());
    assertEquals(2048, codec.optionalCodec.getInteger().intValue());
    assertEquals("2.16.840.1.101.3.4.2.1", codec.headerCodec.algorithm.algorithm.value);
    AsnStream encoded = new AsnStream();
    codec.encode(encoded);
    assertArrayEquals(mac, bytes(encoded));
  }

  @Test
  void x509NamesAndOtherNameMatchBouncyCastle() throws Exception {
    byte[] name = new X500Principal("CN=Test User, OU=Dev+O=Acme, C=US").getEncoded();
    RdnSequence rdns = new RdnSequence();
    assertEquals(name.length, rdns.decode(name, 0));
    assertTrue(rdns.done);
    assertEquals(3, rdns.items.size());
    RelativeDistinguishedName multi = (RelativeDistinguishedName) rdns.items.get(1);
    assertEquals(2, multi.elements.size());
    assertEquals("2.5.4.6", ((ChainedDecoder) ((RelativeDistinguishedName) rdns.items.get(0)).elements.get(0))
        .firstStage.value);
    BerBuffer out = new BerBuffer();
    rdns.encode(out);
    assertArrayEquals(name, bytes(out));
    assertEquals(X500Name.getInstance(ASN1Primitive.fromByteArray(name)),
        X500Name.getInstance(ASN1Primitive.fromByteArray(bytes(out))));

    // An OtherName of a type the parser accepts, holding a UTF8String whose raw UTF-8 bytes the
    // value decoder keeps.
    byte[] upn = der(new OtherName(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
        new DERUTF8String("user@example.com")));
    ContentTypeParser other = new ContentTypeParser();
    assertEquals(upn.length, other.decode(upn, 0));
    assertTrue(other.done);
    assertEquals("user@example.com",
        new String(((PrincipalNameValue) other.valueDecoder.value).content, StandardCharsets.UTF_8));
    DerWriter w = new DerWriter();
    other.encode(w);
    assertArrayEquals(upn, w.toByteArray());
  }

  @Test
  void rsaPrivateKeyWithOtherPrimesMatchesBouncyCastle() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
    // Arbitrary values for one OtherPrimeInfo; the test only round-trips them, so they need not be
    // real primes.
    BigInteger r = BigInteger.valueOf(65537), d = BigInteger.valueOf(3), t = BigInteger.valueOf(1234567);
    ASN1EncodableVector v = new ASN1EncodableVector();
    // Version 1 marks the multi-prime form in which otherPrimeInfos may appear; the other eight
    // integers come from a real 1024-bit key.
    for (BigInteger i : new BigInteger[] {BigInteger.ONE, k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
        k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()}) {
      v.add(new ASN1Integer(i));
    }
    v.add(new DERSequence(new DERSequence(new ASN1Encodable[] {new ASN1Integer(r), new ASN1Integer(d), new ASN1Integer(t)})));
    // Passing through BouncyCastle's RSAPrivateKey gives its DER as the expected bytes.
    byte[] key = der(RSAPrivateKey.getInstance(new DERSequence(v)));

    PacketLayout layout = new PacketLayout();
    assertEquals(key.length, layout.decode(key, 0));
    assertTrue(layout.complete);
    assertEquals(k.getModulus(), layout.modulus.getInteger());
    assertEquals(k.getCrtCoefficient(), layout.coefficient.getInteger());
    assertTrue(layout.otherPrimeInfos.isPresent());
    Asn1Buffer out = new Asn1Buffer();
    layout.encode(out);
    assertArrayEquals(key, out.toByteArray());

    // The optional part on its own decodes as an ItemSequence with one entry whose coefficient is
    // t, and re-encodes to the same bytes.
    Asn1Buffer opt = new Asn1Buffer();
    layout.otherPrimeInfos.encode(opt);
    ItemSequence primes = new ItemSequence();
    primes.decode(new DerBuffer(opt.toByteArray()));
    assertEquals(1, primes.items.size());
    assertEquals(t, ((OtherPrimeInfo) primes.items.get(0)).coefficient.getInteger());
    DerBuffer again = new DerBuffer();
    primes.encode(again);
    assertArrayEquals(opt.toByteArray(), again.toByteArray());
  }

  @Test
  void dsaKeyDecoderReadsJdkPublicKey() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
    gen.initialize(2048);
    DSAPublicKey pub = (DSAPublicKey) gen.generateKeyPair().getPublic();
    DsaKeyDecoder key = new DsaKeyDecoder(pub.getEncoded(), "");
    assertEquals(pub.getParams().getP(), new BigInteger(1, key.getP()));
    assertEquals(pub.getParams().getG(), new BigInteger(1, key.getG()));
    // getX is compared with the public value y of the JDK key.
    assertEquals(pub.getY(), new BigInteger(1, key.getX()));
    // Cut to 40 bytes, the structure ends early and the decoder fails with code 280.
    byte[] cut = java.util.Arrays.copyOf(pub.getEncoded(), 40);
    assertEquals(280, assertThrows(Asn1Exception.class, () -> new DsaKeyDecoder(cut, "")).getCode());
  }

  @Test
  void unknownBagTypeIsRefused() throws Exception {
    // An unencrypted keyBag is refused with 224, and so is an OtherName of an unknown type below.
    byte[] keyBag = der(new SafeBag(PKCSObjectIdentifiers.keyBag, new DEROctetString(new byte[4])));
    CalendarException e = assertThrows(CalendarException.class, () -> new SafeContentsParser().parse(keyBag, 0));
    assertEquals(224, e.getCode());
    byte[] otherName = der(new OtherName(new ASN1ObjectIdentifier("1.2.3.4"), new DERUTF8String("x")));
    assertEquals(224, assertThrows(CalendarException.class, () -> new ContentTypeParser().decode(otherName, 0)).getCode());
  }

  @Test
  void truncatedInputIsNotAccepted() throws Exception {
    byte[] mac = der(new MacData(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
        DERNull.INSTANCE), new byte[32]), new byte[4], 1));
    // Dropping the last three bytes leaves the outer length pointing past the end, and decode
    // fails with 223.
    byte[] cut = java.util.Arrays.copyOf(mac, mac.length - 3);
    assertEquals(223, assertThrows(CalendarException.class, () -> new MessageCodec().decode(new AsnStream(cut))).getCode());
  }

  @Test
  void itemSequenceRefusesOtherItems() {
    ItemSequence primes = new ItemSequence();
    // A ValueElement is not an item this sequence encodes, so encode throws ExceptionText with
    // code 222 instead of writing it.
    primes.items.add(new ValueElement());
    assertEquals(222, assertThrows(ExceptionText.class, () -> primes.encode(new DerBuffer())).getCode());
  }
}
