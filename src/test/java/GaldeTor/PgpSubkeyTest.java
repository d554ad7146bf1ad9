/*
 * Builds two OpenPGP secret key rings with Bouncy Castle once per class: an RSA primary with an
 * ECDSA subkey, and an ECDSA primary with a legacy EdDSA subkey. load() splits each ring's
 * encoding into packets and feeds them into SigningKey, PgpSubkey and KeyPacket. The tests compare
 * the loaded subkey with Bouncy Castle's own view. They also sign a fresh binding, export it
 * armored and have Bouncy Castle verify it, and check that foreign bindings and a wrong passphrase
 * are refused. Separate tests round-trip a Signature Target subpacket through PublicKeyDigestInfo
 * and drain a chunked ByteSource through BufferedSourceStream.
 */
package GaldeTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.bcpg.sig.SignatureTarget;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.*;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** OpenPGP subkeys, the Signature Target subpacket and BufferedSourceStream, checked against bcpg. */
class PgpSubkeyTest {
    /**
     * Filled once in rings() and only read afterwards, so each load() call decodes a new set of
     * objects from the same encoding.
     */
    static PGPSecretKeyRing rsaRing, ecRing;

    @BeforeAll
    static void rings() throws Exception {
        // Primary and subkey use different algorithms in both rings, so tests that loop over the
        // two rings run the same checks for both pairings.
        rsaRing = ring(PublicKeyAlgorithmTags.RSA_GENERAL, PublicKeyAlgorithmTags.ECDSA);
        ecRing = ring(PublicKeyAlgorithmTags.ECDSA, PublicKeyAlgorithmTags.EDDSA_LEGACY);
    }

    /**
     * A BC secret key ring: primary and one subkey (key flags: sign, its back-signature in the
     * unhashed area), passphrase "pw", AES-256.
     */
    static PGPSecretKeyRing ring(int primaryAlg, int subAlg) throws Exception {
        // OpenPGP stores creation time in whole seconds, so the milliseconds are dropped to let
        // getCreationTime compare exactly; a minute back keeps the key older than signatures made
        // right after.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000 - 60000);
        // Version 4 key packets, with the same timestamp for primary and subkey.
        PGPKeyPair primary = new JcaPGPKeyPair(4, primaryAlg, keyPair(primaryAlg), now);
        PGPKeyPair sub = new JcaPGPKeyPair(4, subAlg, keyPair(subAlg), now);
        // SHA-1 is the checksum calculator the ring generator takes for the secret key packets;
        // SHA-256 drives the passphrase-to-key derivation of the AES-256 encryptor.
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
        PGPDigestCalculator sha256 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA256);
        // Certifies the user ID "test" with a positive certification hashed with SHA-256; the two
        // nulls give that certification no extra hashed or unhashed subpackets.
        PGPKeyRingGenerator gen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, primary, "test", sha1,
            null, null, new JcaPGPContentSignerBuilder(primaryAlg, HashAlgorithmTags.SHA256),
            new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha256).build("pw".toCharArray()));
        PGPSignatureSubpacketGenerator flags = new PGPSignatureSubpacketGenerator();
        // Non-critical and only SIGN_DATA, so the loaded subkey's getKeyFlags must equal exactly
        // this constant.
        flags.setKeyFlags(false, KeyFlags.SIGN_DATA);
        // The back-signature is made by the subkey itself over primary and subkey, as OpenPGP
        // requires for a signing subkey.
        PGPSignatureGenerator back = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(subAlg, HashAlgorithmTags.SHA256), sub.getPublicKey());
        back.init(PGPSignature.PRIMARYKEY_BINDING, sub.getPrivateKey());
        PGPSignatureSubpacketGenerator unhashed = new PGPSignatureSubpacketGenerator();
        // Embedded in the unhashed area of the binding, where the export test later expects to
        // find it again after re-signing.
        unhashed.addEmbeddedSignature(false, back.generateCertification(primary.getPublicKey(), sub.getPublicKey()));
        // addSubKey signs the binding with the primary key, carrying the flags hashed and the
        // embedded back-signature unhashed.
        gen.addSubKey(sub, flags.generate(), unhashed.generate());
        return gen.generateSecretKeyRing();
    }

    /**
     * Maps an OpenPGP algorithm tag to a JCA key pair: RSA becomes 2048-bit RSA, legacy EdDSA
     * becomes Ed25519, and any other tag falls through to a P-256 EC key, which covers ECDSA.
     */
    static java.security.KeyPair keyPair(int alg) throws Exception {
        if (alg == PublicKeyAlgorithmTags.RSA_GENERAL) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        }
        if (alg == PublicKeyAlgorithmTags.EDDSA_LEGACY)
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Splits encoded packets into {tag, body} (old and new packet format). */
    static List<Object[]> packets(byte[] b) {
        List<Object[]> out = new ArrayList<>();
        for (int pos = 0; pos < b.length; ) {
            // Bit 0x40 of the header octet selects the new format, whose tag is the low six bits
            // and whose variable length PgpPacketBase decodes; otherwise the old format keeps the
            // tag in bits 2 to 5 and a length type in bits 0 and 1.
            int h = b[pos++] & 0xFF, tag, len;
            if ((h & 0x40) != 0) {
                tag = h & 0x3F;
                int n = PgpPacketBase.lengthSize(b, pos);
                len = PgpPacketBase.readLength(b, pos);
                pos += n;
            } else {
                tag = (h >> 2) & 15;
                // Length type 0, 1 or 2 gives 1, 2 or 4 length octets; for example header 0x99 is
                // old format with tag 6 and type 1, so two length octets follow.
                int n = 1 << (h & 3);
                len = (int)PgpPacketBase.readNumber(b, pos, n);
                pos += n;
            }
            // Keeps only the body; the header and length octets are skipped.
            out.add(new Object[] {tag, java.util.Arrays.copyOfRange(b, pos, pos + len)});
            pos += len;
        }
        return out;
    }

    /** The primary secret key, the subkey (binding loaded) and the primary public key of a BC ring. */
    static Object[] load(PGPSecretKeyRing ring) throws Exception {
        SigningKey signer = new SigningKey();
        PgpSubkey sub = new PgpSubkey();
        KeyPacket subPacket = null;
        // Tag 5 is the secret primary key, tag 7 a secret subkey and tag 2 a signature; the null
        // check skips signatures before the first subkey, such as the user-ID certification.
        for (Object[] p : packets(ring.getEncoded())) {
            byte[] body = (byte[])p[1];
            int tag = (Integer)p[0];
            if (tag == 5) {
                signer.load(body, body.length);
            } else if (tag == 7) {
                subPacket = new EcKeyMaterial();
                subPacket.load(body, body.length);
                sub.setKey(subPacket);
            } else if (tag == 2 && subPacket != null) {
                SignaturePacket sp = new SignaturePacket();
                sp.load(body, body.length);
                sub.setSignature(sp);
            }
        }
        // Tag 6 is a public-key packet; the first getPublicLength bytes of the secret key's data
        // are its public part, used as the issuer key in verification.
        KeyPacket primaryPublic = new KeyPacket(6);
        primaryPublic.load(signer.getData(), signer.getPublicLength());
        return new Object[] {signer, sub, primaryPublic};
    }

    @Test
    void subkeyReadVerifiedSignedAndExported() throws Exception {
        // Every check below runs for both key pairings.
        for (PGPSecretKeyRing ring : new PGPSecretKeyRing[] {rsaRing, ecRing}) {
            Object[] l = load(ring);
            SigningKey signer = (SigningKey)l[0];
            PgpSubkey sub = (PgpSubkey)l[1];
            Iterator<PGPPublicKey> keys = ring.getPublicKeys();
            PGPPublicKey bcPrimary = keys.next(), bcSub = keys.next();
            assertEquals(Hex.toHexString(bcSub.getFingerprint()).toUpperCase(), sub.getFingerprint());
            assertEquals(String.format("%016X", bcSub.getKeyID()), sub.getKeyId());
            assertEquals(bcSub.getAlgorithm(), sub.getAlgorithm());
            assertEquals(bcSub.getBitStrength(), sub.getBitStrength());
            assertEquals(bcSub.getCreationTime().getTime(), sub.getCreationTime());
            assertEquals(KeyFlags.SIGN_DATA, sub.getKeyFlags());
            assertFalse(sub.isRevoked());
            // Checks the binding loaded from Bouncy Castle against the primary; the test relies on
            // a failure throwing.
            sub.verifySubkey(signer);

            // our binding, on a public-only copy, exported armored: BC reads it and verifies it
            sub.signWith(signer, "pw", HashAlgorithmTags.SHA512);
            PgpSubkey pub = new PgpSubkey();
            // true makes a public-only copy, which is why its key packet reports tag 14, a public
            // subkey, rather than the secret subkey tag 7.
            sub.copyTo(pub, true);
            assertEquals(14, pub.getKey().getTag());
            // Transferable public key order: primary public key, then subkey, then whatever
            // collectPackets appends for it.
            Vector p = new Vector();
            p.add(l[2]);
            p.add(pub.getKey());
            pub.collectPackets(p);
            DigestBuffer out = new DigestBuffer();
            for (Object o : p)
                ((PgpPacketBase)o).writePacket(out);
            // Armored, so Bouncy Castle's decoder stream must strip the armor before parsing the
            // packets.
            String armored = ArmorEncoder.armor(out.getBuffer(), out.size(), "PGP PUBLIC KEY BLOCK");
            PGPPublicKeyRing read = new PGPPublicKeyRing(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(armored.getBytes())), new JcaKeyFingerprintCalculator());
            // Found by the original key ID, so the exported subkey must hash to the same
            // fingerprint.
            PGPPublicKey readSub = read.getPublicKey(bcSub.getKeyID());
            PGPSignature binding = readSub.getSignatures().next();
            assertEquals(PGPSignature.SUBKEY_BINDING, binding.getSignatureType());
            assertEquals(HashAlgorithmTags.SHA512, binding.getHashAlgorithm());
            assertEquals(KeyFlags.SIGN_DATA, binding.getHashedSubPackets().getKeyFlags());
            binding.init(new JcaPGPContentVerifierBuilderProvider(), bcPrimary);
            // Verified with the primary from the original ring, so the exported primary must carry
            // identical key material.
            assertTrue(binding.verifyCertification(bcPrimary, readSub));
            // the subkey's back-signature is kept, and still verifies
            PGPSignature backSig = binding.getUnhashedSubPackets().getEmbeddedSignatures().get(0);
            backSig.init(new JcaPGPContentVerifierBuilderProvider(), readSub);
            assertTrue(backSig.verifyCertification(bcPrimary, readSub));
        }
    }

    @Test
    void subkeyBoundByAnotherKeyOrByNoneFails() throws Exception {
        PgpSubkey sub = (PgpSubkey)load(rsaRing)[1];
        KeyPacket other = (KeyPacket)load(ecRing)[2];
        // Code 119 means the binding does not verify under the given key; here the EC ring's
        // primary stands in as issuer.
        assertEquals(119, assertThrows(PgpException.class, () -> sub.verifySubkey(other)).getCode());
        PgpSubkey unbound = new PgpSubkey();
        unbound.setKey(sub.getKey());
        // With no binding loaded, verifying must fail as well; the code is not asserted.
        assertThrows(PgpException.class, () -> unbound.verifySubkey(other));
        // issued by the right key, but over another subkey
        Object[] l = load(rsaRing);
        // Takes the first packet collectPackets yields for the RSA ring's subkey as its binding
        // signature.
        Vector sigs = new Vector();
        ((PgpSubkey)l[1]).collectPackets(sigs);
        PgpSubkey moved = (PgpSubkey)load(ecRing)[1];
        moved.setSignature((SignaturePacket)sigs.get(0));
        // The right issuer, but a signature made over a different subkey, still gives 119, so the
        // subkey's own key material is part of the check.
        assertEquals(119, assertThrows(PgpException.class, () -> moved.verifySubkey((KeyPacket)l[0])).getCode());
    }

    @Test
    void wrongPassphraseIsRefused() throws Exception {
        Object[] l = load(rsaRing);
        // Hash tag 8 is SHA-256; a wrong passphrase must be reported as code 122.
        PgpException e = assertThrows(PgpException.class, () -> ((PgpSubkey)l[1]).signWith((SigningKey)l[0], "nope", 8));
        assertEquals(122, e.getCode());
    }

    @Test
    void signatureTargetRoundTrips() throws Exception {
        byte[] hash = Hex.decode("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        ByteArrayOutputStream bc = new ByteArrayOutputStream();
        // Bouncy Castle encodes a critical Signature Target with RSA (1) and SHA-256 (8); load
        // returns the bytes it consumed, which must be the whole subpacket.
        new SignatureTarget(true, PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256, hash).encode(bc);
        PublicKeyDigestInfo info = new PublicKeyDigestInfo();
        assertEquals(bc.size(), info.load(bc.toByteArray(), 0));
        assertEquals(1, info.getPublicKeyAlg());
        assertEquals(8, info.getHashAlg());
        assertArrayEquals(hash, info.getHash());
        DigestBuffer out = new DigestBuffer();
        info.encode(out);
        // Re-encoding must reproduce Bouncy Castle's bytes exactly, length and critical bit
        // included.
        assertArrayEquals(bc.toByteArray(), out.getBytes());
        assertTrue(info.toString().contains("Subpacket 31 (critical)"));
        assertTrue(info.toString().endsWith("Hash Algorithm: SHA256\r\n\t\t\tHash: " + Hex.toHexString(hash).toUpperCase()));
        // a subpacket of another type, and a body too short for the two algorithm bytes
        assertThrows(PgpException.class, () -> new PublicKeyDigestInfo().load(new byte[] {2, 27, 1}, 0));
        PublicKeyDigestInfo shortOne = new PublicKeyDigestInfo();
        // Length 2 covers the type octet 31 and the public-key algorithm byte only, so load
        // accepts it but the hash algorithm byte is absent and reading it gives 105.
        shortOne.load(new byte[] {2, 31, 1}, 0);
        assertEquals(105, assertThrows(PgpException.class, shortOne::getHashAlg).getCode());
    }

    @Test
    void bufferedSourceStreamReadsAllChunks() throws Exception {
        byte[] all = new byte[300000];
        new java.util.Random(1).nextBytes(all);
        int[] pos = {0};
        // Serves at most 70001 bytes per call, often fewer than asked, so the stream must keep
        // calling; 300000 bytes need at least five calls with data.
        ByteSource source = (buf, max) -> {
            int n = Math.min(Math.min(max, 70001), all.length - pos[0]);
            // n never goes below 0 here, because pos stops at the array length; a 0 return marks
            // the end of the data.
            System.arraycopy(all, pos[0], buf, 0, Math.max(n, 0));
            pos[0] += n;
            return n;
        };
        assertArrayEquals(all, new BufferedSourceStream(source).readAllBytes());
        // The constructor accepts a null source, and the first read reports it as code 105.
        assertEquals(105, assertThrows(PgpException.class, () -> new BufferedSourceStream(null).read()).getCode());
    }
}
