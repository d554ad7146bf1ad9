/*
 * Only fixes the packet tag, 14, for KeyPacket; the class declares no fields or methods of its
 * own.
 */
package GaldeTor;

/**
 * A public subkey packet (tag 14), whatever its algorithm.
 */
class RsaKeyMaterial extends KeyPacket {
    public RsaKeyMaterial() {
        super(14);
    }
}
