/*
 * Holds one PGP subkey: its key material, the signature binding it to the master key, and any
 * further signature packets attached to it. Fingerprint, key ID, algorithm, strength and creation
 * time are read from the key material, so setKey must run before those getters. verifySubkey
 * checks the signatures against a master key and records the outcome in state. copyTo and clone
 * reload the key and signatures into new packet objects.
 */
package GaldeTor;

import java.util.Vector;

class PgpSubkey extends PgpPacketBase implements Cloneable {
    private KeyPacket key;

    private SignaturePacket signature;

    private Vector bindings;

    /**
     * Starts at 1. verifySubkey sets it to 2 after success, so later calls return at once, and to
     * 4 when the binding signature is empty.
     */
    private int state;

    /**
     * Text buffers reused by getFingerprint and getKeyId; each call clears its buffer first so
     * results do not accumulate.
     */
    private DigestBuffer fingerprintBuffer;

    private DigestBuffer keyIdBuffer;

    public PgpSubkey() {
        this.signature = new SignaturePacket();
        this.bindings = new Vector();
        this.state = 1;
        this.fingerprintBuffer = new DigestBuffer();
        this.keyIdBuffer = new DigestBuffer();
        this.signature.reset();
        this.key = null;
    }

    /**
     * Loads the packet's data into a new EcKeyMaterial for tag 7 and a new RsaKeyMaterial
     * otherwise; the packet object itself is not kept.
     */
    public void setKey(KeyPacket packet) {
        if (packet.getTag() == 7) {
            this.key = new EcKeyMaterial();
        } else {
            this.key = new RsaKeyMaterial();
        }
        this.key.load(packet.getData(), packet.getLength());
    }

    public KeyPacket getKey() {
        return this.key;
    }

    /**
     * Loads into the signature object created in the constructor rather than keeping sp.
     */
    public void setSignature(SignaturePacket sp) {
        this.signature.load(sp.getData(), sp.getLength());
    }

    public boolean isValid() {
        return this.signature.isValid();
    }

    public int getKeyFlags() {
        return this.signature.getKeyFlags();
    }

    /**
     * Keeps the packet reference as given; only copyTo reloads bindings into new packets.
     */
    public void addBinding(SignaturePacket sp) {
        this.bindings.add(sp);
    }

    /**
     * Appends to packets the binding signature first, when it is not empty, then the other
     * signatures in the order they were added.
     */
    public void collectPackets(Vector packets) {
        if (!RevocationChecker.isEmpty(this.signature))
            packets.add(this.signature);
        for (int i = 0; i < this.bindings.size(); i++) {
            SignaturePacket sp = (SignaturePacket)this.bindings.get(i);
            packets.add(sp);
        }
    }

    public void signWith(SigningKey signer, String hint, int hashAlgorithm) {
        this.signature.setHashAlgorithm(hashAlgorithm);
        this.signature.sign(signer, hint, getKey());
    }

    /**
     * Hex-encodes the bytes the key material writes as its fingerprint into the shared buffer and
     * returns them as text.
     */
    public String getFingerprint() {
        this.fingerprintBuffer.clear();
        DigestBuffer fingerprint = new DigestBuffer();
        this.key.writeFingerprint(fingerprint);
        ArmorEncoder.encodeHex(fingerprint.getBuffer(), fingerprint.size(), this.fingerprintBuffer);
        return this.fingerprintBuffer.asString();
    }

    public String getKeyId() {
        this.keyIdBuffer.clear();
        DigestBuffer keyId = new DigestBuffer();
        this.key.writeKeyId(keyId);
        ArmorEncoder.encodeHex(keyId.getBuffer(), keyId.size(), this.keyIdBuffer);
        return this.keyIdBuffer.asString();
    }

    public int getAlgorithm() {
        return this.key.getAlgorithm();
    }

    public int getBitStrength() {
        return this.key.getBitStrength();
    }

    public long getCreationTime() {
        return this.key.getCreationTime();
    }

    public int getVersion() {
        return this.key.getVersion();
    }

    /**
     * Reports revoked when any added signature has type 40; the binding signature is not examined.
     */
    public boolean isRevoked() {
        for (int i = 0; i < this.bindings.size(); i++) {
            SignaturePacket sp = (SignaturePacket)this.bindings.get(i);
            if (sp.getSignatureType() == 40)
                return true;
        }
        return false;
    }

    /**
     * Replaces target's signatures with this object's, sharing the same packet objects rather than
     * copying them.
     */
    public void copyBindings(PgpSubkey target) {
        Vector dest = target.bindings;
        Vector src = this.bindings;
        dest.clear();
        for (int i = 0; i < src.size(); i++)
            dest.add(src.get(i));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        PgpSubkey copy = new PgpSubkey();
        copyTo(copy, false);
        return copy;
    }

    /**
     * Appends the signature copies to copy without clearing it first. The key is copied whole only
     * for tag 7 when publicOnly is false. Otherwise only its first getPublicLength bytes go into a
     * new RsaKeyMaterial, which setKey then reloads according to its tag.
     */
    public void copyTo(PgpSubkey copy, boolean publicOnly) {
        copy.state = this.state;
        if (this.key != null)
            if (!publicOnly && this.key.getTag() == 7) {
                copy.setKey(this.key);
            } else {
                RsaKeyMaterial newKey = new RsaKeyMaterial();
                newKey.load(this.key.getData(), this.key.getPublicLength());
                copy.setKey(newKey);
            }
        copy.setSignature(this.signature);
        for (int i = 0; i < this.bindings.size(); i++) {
            SignaturePacket sp = (SignaturePacket)this.bindings.get(i);
            SignaturePacket binding = new SignaturePacket();
            binding.load(sp.getData(), sp.getLength());
            copy.bindings.add(binding);
        }
    }

    /**
     * State 2 skips all checks. An empty binding signature sets state 4 and throws.
     */
    public void verifySubkey(KeyPacket masterKey) {
        if (this.state == 2)
            return;
        if (RevocationChecker.isEmpty(this.signature)) {
            this.state = 4;
            throw new PgpException(119, "Subkey has no binding signature!");
        }
        DigestBuffer keyFp = new DigestBuffer();
        masterKey.writeFingerprint(keyFp);
        // the binding must be issued by the master key (the last 8 fingerprint bytes); other signatures only when it issued them
        if (!keyFp.endsWith(this.signature.getIssuerKeyId(), 8) || !this.signature.verify(masterKey, this.key))
            throw new PgpException(119, "Subkey signature is not valid!");
        // Signatures from other issuers are skipped. Any signature from the master key that fails
        // verification throws.
        for (int i = 0; i < this.bindings.size(); i++) {
            SignaturePacket sig = (SignaturePacket)this.bindings.get(i);
            if (keyFp.endsWith(sig.getIssuerKeyId(), 8))
                if (!sig.verify(masterKey, this.key))
                    throw new PgpException(119, "Subkey signature is not valid!");
        }
        // Reached only when every checked signature verified; a thrown failure leaves state at its
        // previous value.
        this.state = 2;
    }
}
