package GaldeTor;

/**
 * DigestInfo, the first part of PKCS#12 MacData: SEQUENCE { AlgorithmIdentifier, digest OCTET
 * STRING }, the same shape as ShroudedKeyBag.
 */
class HeaderCodec extends ShroudedKeyBag {
}
