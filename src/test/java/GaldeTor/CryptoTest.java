/*
 * Checks the crypto classes by producing output with them and having the JDK's Cipher, Signature,
 * Mac and MessageDigest, or BouncyCastle's engines, open or recompute it, and in the other
 * direction too. The KEY, IV and TEXT fixtures feed every test. The helpers jdk, cipher,
 * jdkVerify, dsaKey, u and concat build reference ciphers, a SymmetricCipher whose listener
 * records events, JDK signature checks, DsaKey values from JDK key pairs, and joined arrays. The
 * objects under test keep key, IV or passphrase state between calls, so each test sets these
 * before it processes data. Refusals are told apart by code: 103 when decryption or a tag check
 * fails, and 122 when a private import is given a public key.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.X923Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

/**
 * The crypto classes, each checked against the JDK or BouncyCastle.
 */
class CryptoTest
{
	/**
	 * 32 bytes, so AES runs with a 256-bit key; tests that need 16- or 24-byte keys take a prefix
	 * of it with Arrays.copyOf.
	 */
	static final byte[] KEY = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
	/**
	 * 16 bytes, one AES block; GCM takes its first 12 bytes, and the ciphers with 64-bit blocks
	 * take their first 8.
	 */
	static final byte[] IV = HexFormat.of().parseHex("f0e0d0c0b0a090807060504030201000");
	/**
	 * 56 bytes in UTF-8, which is 8 bytes past three full AES blocks, so PKCS7 or X9.23 padding
	 * brings the cipher text to 64 bytes.
	 */
	static final byte[] TEXT = "The quick brown fox jumps over the lazy dog, twice over.".getBytes(StandardCharsets.UTF_8);

	/**
	 * Runs the JDK cipher in one doFinal. The key algorithm is the transformation up to its first
	 * slash, for example "AES" from "AES/CBC/PKCS5Padding", so a transformation with no slash
	 * makes substring throw.
	 */
	static byte[] jdk(String transformation, int mode, byte[] key, java.security.spec.AlgorithmParameterSpec spec, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/'))), spec);
		return c.doFinal(data);
	}

	/**
	 * Builds a SymmetricCipher over the shared KEY and IV. Its listener writes only status texts
	 * and progress, as "done/total", into events and ignores the other callbacks. Callers may
	 * still replace the key or IV afterwards.
	 */
	static SymmetricCipher cipher(String mode, String padding, List<String> events)
	{
		SymmetricCipher sc = new SymmetricCipher(new StatusListener() {
			public void notifyEvent(String id, int code, String message) {}
			public void notifyCode(int code, String message) {}
			public void notifyWarning(int code, String message) {}
			public void onStatus(int code, String status) { events.add(status); }
			public void onProgress(long total, int done) { events.add(done + "/" + total); }
		});
		sc.setModeName(mode);
		sc.setPaddingName(padding);
		sc.setKey(KEY);
		sc.setIv(IV);
		return sc;
	}

	@Test
	void symmetricCipherBuffersStreamsAndGcm() throws Exception
	{
		List<String> events = new ArrayList<>();
		// GCM with a label: the JDK opens cipher text + tag.
		SymmetricCipher gcm = cipher("GCM", "NONE", events);
		// GCM needs a 12-byte nonce here, and the GCMParameterSpec below uses the same 12 bytes.
		gcm.setIv(Arrays.copyOf(IV, 12));
		gcm.setLabel("header");
		byte[] ct = gcm.process(TEXT, true);
		Cipher open = Cipher.getInstance("AES/GCM/NoPadding");
		open.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, Arrays.copyOf(IV, 12)));
		open.updateAAD("header".getBytes(StandardCharsets.UTF_8));
		// The JDK expects the 16-byte tag appended to the cipher text, while SymmetricCipher hands
		// it back separately through getTag; the 128-bit tag length in the spec matches the 16
		// bytes copied.
		byte[] both = Arrays.copyOf(ct, ct.length + 16);
		System.arraycopy(gcm.getTag(), 0, both, ct.length, 16);
		assertArrayEquals(TEXT, open.doFinal(both));

		// A stream in CBC: the JDK decrypts it; the listener saw status and progress.
		SymmetricCipher cbc = cipher("CBC", "PKCS7", events);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// In stream use, input and output are set first and then finish drives the whole
		// encryption.
		cbc.setInput(new ByteArrayInputStream(TEXT));
		cbc.setOutput(out);
		cbc.finish();
		assertArrayEquals(TEXT, jdk("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(IV), out.toByteArray()));
		// With 56 of 56 bytes done, the progress event reads "56/56"; the message prints all
		// events if the check fails.
		assertTrue(events.contains(TEXT.length + "/" + TEXT.length), events.toString());
		assertTrue(events.contains("Encrypting."));

		// ANSI X9.23 in pieces: BouncyCastle decrypts, processInverse gives the text back.
		SymmetricCipher x923 = cipher("CBC", "ANSIX923", events);
		// Only the joined output of both calls is checked, so it does not matter how many bytes
		// the first, non-final call gives back; the final call must pad and flush the rest.
		byte[] first = x923.process(Arrays.copyOf(TEXT, 20), false);
		byte[] rest = x923.process(Arrays.copyOfRange(TEXT, 20, TEXT.length), true);
		byte[] all = Arrays.copyOf(first, first.length + rest.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		PaddedBufferedBlockCipher bc = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance()), new X923Padding());
		bc.init(false, new ParametersWithIV(new KeyParameter(KEY), IV));
		// A buffer as long as the cipher text is enough, because the plain text is never longer; n
		// counts the bytes written, and doFinal strips the padding.
		byte[] plain = new byte[all.length];
		int n = bc.processBytes(all, 0, all.length, plain, 0);
		n += bc.doFinal(plain, n);
		assertArrayEquals(TEXT, Arrays.copyOf(plain, n));
		assertArrayEquals(TEXT, x923.processInverse(all, true));

		// A passphrase alone, then another: key and IV by PBKDF2-HMAC-SHA256, as the JDK derives them.
		SymmetricCipher pass = new SymmetricCipher();
		// The same object gets a second phrase, so it must derive a new key and IV rather than
		// keep those from the first round.
		for (String phrase : new String[] {"open sesame", "second pass"})
		{
			pass.setPassphrase(phrase);
			byte[] sealed = pass.process(TEXT, true);
			// The reference derivation uses the 8-byte salt array, 10000 iterations and 384 bits,
			// which is 48 bytes: bytes 0 to 31 are the key and bytes 32 to 47 are the IV.
			byte[] kiv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(phrase.toCharArray(), new byte[8], 10000, 384)).getEncoded();
			assertArrayEquals(TEXT, jdk("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, Arrays.copyOf(kiv, 32), new IvParameterSpec(Arrays.copyOfRange(kiv, 32, 48)), sealed));
		}
	}

	@Test
	void cryptoUtilsCiphersSignaturesRsaRandomAndPrimes() throws Exception
	{
		// "AES256-CTR" (any case): the output blocks are the JDK's counter-mode key stream.
		CipherParams ctr = CryptoUtils.createSymmetricCipher("AES256-CTR");
		// The counter is set after key and IV; each getCipherOutput call then returns the next
		// 16-byte key-stream block.
		CryptoUtils.setCipherKeyData(ctr, KEY);
		CryptoUtils.setCipherIvData(ctr, IV);
		CryptoUtils.setCipherCounter(ctr, 0);
		// Encrypting 32 zero bytes in CTR gives the raw key stream for the first two counter
		// blocks.
		byte[] stream = jdk("AES/CTR/NoPadding", Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(IV), new byte[32]);
		assertArrayEquals(Arrays.copyOf(stream, 16), CryptoUtils.getCipherOutput(ctr));
		assertArrayEquals(Arrays.copyOfRange(stream, 16, 32), CryptoUtils.getCipherOutput(ctr));

		// Signatures verified by the JDK, and RSA encryption opened by the JDK.
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// signData gets "SHA256" with no dash, while verifySignature below gets "SHA-256"; both
		// must choose SHA-256, or the JDK's SHA256withRSA check fails.
		byte[] sig = CryptoUtils.signData(new RsaPublicKey(rsa.getPublic(), rsa.getPrivate()), TEXT, "SHA256");
		assertTrue(jdkVerify("SHA256withRSA", rsa, sig));
		// A key whose private part is null is enough to verify.
		assertTrue(CryptoUtils.verifySignature(new RsaPublicKey(rsa.getPublic(), null), sig, TEXT, "SHA-256"));
		KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
		// The P1363 format is r and s joined at fixed length rather than DER, so signData's ECDSA
		// output must be in that raw form.
		assertTrue(jdkVerify("SHA384withECDSAinP1363Format", ec, CryptoUtils.signData(new EccPublicKey(ec.getPublic(), ec.getPrivate()), TEXT, "SHA384")));
		KeyPair dsa = KeyPairGenerator.getInstance("DSA").generateKeyPair();
		assertTrue(jdkVerify("SHA256withDSAinP1363Format", dsa, CryptoUtils.signData(dsaKey(dsa), TEXT, "SHA256")));
		// The other direction: the JDK signs and CryptoUtils verifies.
		Signature dsaSigner = Signature.getInstance("SHA256withDSAinP1363Format");
		dsaSigner.initSign(dsa.getPrivate());
		dsaSigner.update(TEXT);
		assertTrue(CryptoUtils.verifySignature(dsaKey(dsa), dsaSigner.sign(), TEXT, "SHA256"));
		// The JDK opens the result with PKCS1Padding, so the true flag must select PKCS#1 v1.5
		// padding.
		byte[] sealed = CryptoUtils.encryptWithPublicKey(new RsaPublicKey(rsa.getPublic(), null), TEXT, true);
		Cipher rsaOpen = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsaOpen.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertArrayEquals(TEXT, rsaOpen.doFinal(sealed));
		assertArrayEquals(TEXT, CryptoUtils.decryptWithPublicKey(new RsaPublicKey(rsa.getPublic(), rsa.getPrivate()), sealed, true));

		byte[] random = CryptoUtils.newRandomBytes(32);
		assertEquals(32, random.length);
		// Two 32-byte draws compared as numbers; by chance they would be equal with odds of
		// 2^-256.
		assertNotEquals(new BigInteger(1, random), new BigInteger(1, CryptoUtils.newRandomBytes(32)));
	}

	@Test
	void bouncyCastleCiphersAndXxteaByName() throws Exception
	{
		// Each name's output (IV + counter 0 encrypted) is opened by BouncyCastle's engine.
		Map<String, BlockCipher> engines = Map.of("cast5", new CAST5Engine(), "CAST128-CBC", new CAST5Engine(),
				"twofish", new TwofishEngine(), "idea", new IDEAEngine(), "tea", new TEAEngine(), "xtea", new XTEAEngine());
		// All six engines accept a 16-byte key.
		byte[] key = Arrays.copyOf(KEY, 16);
		for (Map.Entry<String, BlockCipher> e : engines.entrySet())
		{
			// The IV is one engine block long: 8 bytes for CAST5, IDEA, TEA and XTEA, and 16 for
			// Twofish.
			byte[] iv = Arrays.copyOf(IV, e.getValue().getBlockSize());
			CipherParams c = CryptoUtils.createSymmetricCipher(e.getKey());
			CryptoUtils.setCipherKeyData(c, key);
			CryptoUtils.setCipherIvData(c, iv);
			CryptoUtils.setCipherCounter(c, 0);
			byte[] out = CryptoUtils.getCipherOutput(c), back = new byte[out.length];
			e.getValue().init(false, new KeyParameter(key));
			// The bare engine, with no mode, reverses one block encryption, so this undoes exactly
			// the single block that getCipherOutput returned.
			e.getValue().processBlock(out, 0, back, 0);
			assertArrayEquals(iv, back, e.getKey());
		}

		// XXTEA is in neither library: the known answer of Corrected Block TEA (zero key, words
		// 01020304 05060708), and a CBC round trip through the engine.
		CipherParams xx = CryptoUtils.createSymmetricCipher("xxtea");
		CryptoUtils.setCipherKeyData(xx, new byte[16]);
		CryptoUtils.setCipherIvData(xx, HexFormat.of().parseHex("0102030405060708"));
		assertArrayEquals(HexFormat.of().parseHex("e69119100c35dcda"), CryptoUtils.getCipherOutput(xx));
		// The engine is chosen by name, with null for the first two arguments; an 8-byte IV
		// matches the block size this XXTEA use works with.
		CipherEngine cbc = new CipherEngine(null, null, "XXTEA");
		cbc.setKey(key);
		cbc.setIv(Arrays.copyOf(IV, 8));
		assertArrayEquals(TEXT, cbc.processInverse(cbc.process(TEXT, true), true));
	}

	@Test
	void primeSearchKeySizesAndRefusals() throws Exception
	{
		// A prime p = 2 (mod 3) in [1000, 5000] (even residue, odd factor).
		BigInteger p = CryptoUtils.findRandomPrime(BigInteger.valueOf(1000), BigInteger.valueOf(5000), BigInteger.TWO, BigInteger.valueOf(3), new Random(7));
		assertTrue(p.isProbablePrime(50) && p.mod(BigInteger.valueOf(3)).intValue() == 2 && p.intValue() >= 1000 && p.intValue() <= 5000, String.valueOf(p));
		// 128..256 in steps of 64 allows 128, 192 and 256, and 56..56 with step 0 allows only 56;
		// 160 lies inside the first range but off its step, so it is refused.
		KeySizeRange[] sizes = {new KeySizeRange(128, 256, 64), new KeySizeRange(56, 56, 0)};
		assertTrue(CryptoUtils.isValidKeySize(sizes, 56) && CryptoUtils.isValidKeySize(sizes, 192));
		assertFalse(CryptoUtils.isValidKeySize(sizes, 160));
		// No odd number in [24, 28] is prime (25 and 27 are composite), so the search must return
		// null rather than loop.
		assertNull(CryptoUtils.findRandomPrime(BigInteger.valueOf(24), BigInteger.valueOf(28), BigInteger.ONE, BigInteger.TWO, new Random(7)));
		assertThrows(CryptoException.class, () -> CryptoUtils.createSymmetricCipher("serpent"));

		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		byte[] sig = CryptoUtils.signData(new RsaPublicKey(rsa.getPublic(), rsa.getPrivate()), TEXT, "SHA1");
		// Flipping one bit of the signature must make verification return false, not throw.
		sig[5] ^= 1;
		assertFalse(CryptoUtils.verifySignature(new RsaPublicKey(rsa.getPublic(), null), sig, TEXT, "SHA1"));
		// An empty DsaKey cannot encrypt, and the call is refused with CryptoException.
		assertThrows(CryptoException.class, () -> CryptoUtils.encryptWithPublicKey(new DsaKey(), TEXT, true));
	}

	/**
	 * Verifies sig over TEXT with the pair's public key, using the JDK algorithm named.
	 */
	static boolean jdkVerify(String algorithm, KeyPair pair, byte[] sig) throws Exception
	{
		Signature v = Signature.getInstance(algorithm);
		v.initVerify(pair.getPublic());
		v.update(TEXT);
		return v.verify(sig);
	}

	/**
	 * Converts a JDK DSA pair into a DsaKey, passing every value as an unsigned byte array.
	 */
	static DsaKey dsaKey(KeyPair pair)
	{
		DSAPublicKey pub = (DSAPublicKey)pair.getPublic();
		BigInteger priv = ((DSAPrivateKey)pair.getPrivate()).getX();
		// DsaKey's x is the public value and y the private one.
		return new DsaKey(u(pub.getParams().getP()), u(pub.getParams().getQ()), u(pub.getParams().getG()), u(pub.getY()), u(priv));
	}

	/**
	 * Shorthand that delegates to CryptoUtils.toUnsignedBytes, so DsaKey and the assertions
	 * compare the same byte form.
	 */
	static byte[] u(BigInteger v)
	{
		return CryptoUtils.toUnsignedBytes(v);
	}

	@Test
	void desEdeStreamsHashThePlaintext() throws Exception
	{
		// A 24-byte key for three-key DESede, and an 8-byte IV for DES's 64-bit block.
		byte[] key = Arrays.copyOf(KEY, 24), iv = Arrays.copyOf(IV, 8);
		HashAlgorithm sha = Hashes.create("SHA256");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only sha is fed, since the second hash slot is null; its digest must equal SHA-256 of
		// TEXT, so it must see the plain text and not the cipher text.
		DesEdeCipher.encryptStream(new byte[0], new ByteArrayInputStream(TEXT), out, key, iv, new HashAlgorithm[] {sha, null});
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TEXT), sha.getHash());
		assertArrayEquals(TEXT, jdk("DESede/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv), out.toByteArray()));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		DesEdeCipher.decryptStream(new ByteArrayInputStream(out.toByteArray()), back, key, iv);
		assertArrayEquals(TEXT, back.toByteArray());
	}

	@Test
	void dsaKeyImportsAndExportsXmlAndPem() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("DSA").generateKeyPair();
		// OpenSSL's "DSA PRIVATE KEY", written by BouncyCastle.
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(pem))
		{
			w.writeObject(pair);
		}
		DsaKey key = new DsaKey();
		key.importPrivateKey(pem.toString());
		assertFalse(key.isPublicOnly());
		// getY holds the private value, as the note in dsaKey describes.
		assertArrayEquals(u(((DSAPrivateKey)pair.getPrivate()).getX()), key.getY());
		// As the assertions below show, encoding 1 selects PEM output and 0 selects XML.
		key.setEncoding(1);
		String publicPem = key.exportPublicKey();
		assertTrue(publicPem.contains("-----BEGIN PUBLIC KEY-----"));
		// Strips the armour lines; the MIME decoder tolerates the line breaks, and the result must
		// equal the JDK's own encoding of the public key.
		byte[] der = java.util.Base64.getMimeDecoder().decode(publicPem.replaceAll("-----[A-Z ]+-----", ""));
		assertArrayEquals(pair.getPublic().getEncoded(), der);

		// The private key through XML, then PKCS#8 PEM, still signs for the JDK's public key.
		key.setEncoding(0);
		String xml = key.exportPrivateKey();
		assertTrue(xml.startsWith("<DSAKeyValue>") && xml.contains("<X>"), xml);
		DsaKey fromXml = new DsaKey();
		fromXml.importPrivateKey(xml);
		fromXml.setEncoding(1);
		DsaKey fromPkcs8 = new DsaKey();
		// With encoding 1 the private key is exported as PKCS#8 PEM, then read back in.
		fromPkcs8.importPrivateKey(fromXml.exportPrivateKey());
		assertTrue(jdkVerify("SHA256withDSAinP1363Format", pair, CryptoUtils.signData(fromPkcs8, TEXT, "SHA256")));

		DsaKey publicOnly = new DsaKey();
		publicOnly.importPublicKey(publicPem);
		assertTrue(publicOnly.isPublicOnly());
		// Importing a private key from public-key PEM fails with code 122.
		PgpException e = assertThrows(PgpException.class, () -> new DsaKey().importPrivateKey(publicOnly.exportPublicKey()));
		assertEquals(122, e.getCode());

		// A clone has buffers of its own; a public key read over a private one leaves no private part.
		((DsaKey)fromXml.clone()).reset();
		assertArrayEquals(key.getY(), fromXml.getY());
		String otherPem = "-----BEGIN PUBLIC KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(
				KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
		fromXml.importPublicKey(otherPem);
		assertTrue(fromXml.isPublicOnly());
	}

	@Test
	void hashesSha512t256HmacAndPasswordHash() throws Exception
	{
		// 300 bytes from a seeded Random, split 150 and 150 below.
		byte[] big = new byte[300];
		new Random(1).nextBytes(big);
		KeyTable table = new KeyTable();
		assertArrayEquals(MessageDigest.getInstance("SHA-512/256").digest("abc".getBytes()), table.computeHash("abc".getBytes()));
		// After 150 bytes are fed, the clone must carry the partial state, so finishing it with
		// the other 150 gives the digest of all 300.
		table.transformBlock(big, 0, 150, null, 0);
		KeyTable copy = (KeyTable)table.clone();
		copy.transformFinalBlock(big, 150, 150);
		assertArrayEquals(MessageDigest.getInstance("SHA-512/256").digest(big), copy.getHash());

		KeyAgreementParams hmac = CryptoUtils.createKeyAgreementByName("HMACSHA256");
		// The agreement data is the HMAC key; the JDK Mac is keyed with the same bytes.
		CryptoUtils.setAgreementData(hmac, KEY);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
		assertArrayEquals(mac.doFinal(TEXT), hmac.computeHash(TEXT));
		assertThrows(CryptoException.class, KeyedHashBase::createDefault);

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The password hash is "*" followed by lower-case hex of MD5 applied twice.
		assertEquals("*" + HexFormat.of().formatHex(md5.digest(md5.digest("secret".getBytes()))), Credentials.passwordHash("secret"));
	}

	@Test
	void rijndaelStreamsAreInverses() throws Exception
	{
		// CBC (.NET mode 1) with PKCS7 (2): the JDK opens it, BlockCodec gives the text back.
		MongoDbCipherStream enc = new MongoDbCipherStream(KEY, IV, 1, 2, 128);
		byte[] head = enc.update(TEXT, 0, 21);
		// Only the joined output is compared with the JDK, so however many bytes update gives
		// back, update plus doFinal must form one valid cipher text.
		byte[] ct = concat(head, enc.doFinal(TEXT, 21, TEXT.length - 21));
		assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(IV), TEXT), ct);
		BlockCodec dec = new BlockCodec(KEY, IV, 1, 2, 128);
		// Decryption is split at 32, which is a block boundary, so the padding is only checked in
		// doFinal.
		assertArrayEquals(TEXT, concat(dec.update(ct, 0, 32), dec.doFinal(ct, 32, ct.length - 32)));

		// CFB (4) decrypts with the forward cipher.
		byte[] cfb = new MongoDbCipherStream(KEY, IV, 4, 2, 128).doFinal(TEXT, 0, TEXT.length);
		// The JDK pads CFB too, so both outputs are 64 bytes.
		assertArrayEquals(jdk("AES/CFB/PKCS5Padding", Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(IV), TEXT), cfb);
		assertArrayEquals(TEXT, new BlockCodec(KEY, IV, 4, 2, 128).doFinal(cfb, 0, cfb.length));

		// 256-bit blocks in ECB (2), no padding (1): BouncyCastle's Rijndael agrees.
		byte[] block = Arrays.copyOf(TEXT, 32);
		// A 24-byte key with 256-bit blocks; the IV is null because ECB uses none, and 32 bytes is
		// exactly one block, so no padding is needed.
		byte[] mine = new MongoDbCipherStream(Arrays.copyOf(KEY, 24), null, 2, 1, 256).doFinal(block, 0, 32);
		RijndaelEngine rijndael = new RijndaelEngine(256);
		rijndael.init(true, new KeyParameter(Arrays.copyOf(KEY, 24)));
		byte[] theirs = new byte[32];
		rijndael.processBlock(block, 0, theirs, 0);
		assertArrayEquals(theirs, mine);
		assertArrayEquals(block, new BlockCodec(Arrays.copyOf(KEY, 24), null, 2, 1, 256).doFinal(mine, 0, 32));
	}

	/**
	 * Returns a new array holding a followed by b.
	 */
	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void wrongKeyWrongPaddingAndTamperedTagAreRefused()
	{
		List<String> events = new ArrayList<>();
		// Encrypted under KEY; the wrong key below is the IV zero-extended to 32 bytes, and the
		// failed padding check must come out as code 103 wrapped in WrappedException.
		byte[] ct = cipher("CBC", "PKCS7", events).process(TEXT, true);
		SymmetricCipher wrongKey = cipher("CBC", "PKCS7", events);
		wrongKey.setKey(Arrays.copyOf(IV, 32));
		assertEquals(103, ((PgpException)assertThrows(WrappedException.class, () -> wrongKey.processInverse(ct, true)).getCause()).getCode());

		// 40 bytes are not a multiple of 16, so zero padding fills the last block and leaves a
		// zero final byte, which X9.23 reads as an invalid pad length.
		byte[] zeros = cipher("ECB", "ZEROS", events).process(Arrays.copyOf(TEXT, 40), true);
		SymmetricCipher x923 = cipher("ECB", "ANSIX923", events);
		assertEquals(103, ((PgpException)assertThrows(WrappedException.class, () -> x923.processInverse(zeros, true)).getCause()).getCode());

		SymmetricCipher gcm = cipher("GCM", "NONE", events);
		byte[] sealed = gcm.process(TEXT, true);
		byte[] tag = gcm.getTag();
		// Flipping one tag bit must make the authenticated decryption fail with code 103.
		tag[0] ^= 1;
		gcm.setTag(tag);
		assertEquals(103, ((PgpException)assertThrows(WrappedException.class, () -> gcm.processInverse(sealed, true)).getCause()).getCode());
		assertThrows(WrappedException.class, () -> gcm.setModeName("CTR"));
	}
}
