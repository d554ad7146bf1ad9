/*
 * A KeyPacket made only by passing 7 to its parent.
 */
package GaldeTor;

/**
 * A secret subkey packet (tag 7), whatever its algorithm.
 */
class EcKeyMaterial extends KeyPacket {
    public EcKeyMaterial() {
        super(7);
    }
}
