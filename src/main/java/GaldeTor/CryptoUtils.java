package GaldeTor;

import java.math.BigInteger;
import java.util.Random;

public class CryptoUtils
{
  /**
   * Group 1 captures the algorithm family. Key size and mode are matched but never read. Because
   * find() is used, a match anywhere in the name is enough. For example, "aes256-cbc" yields group
   * 1 "aes", so only "aes" reaches the registry. Case is ignored (flag 2).
   */
  private static RegexPattern SYMMETRIC_ALGORITHM_PATTERN =
          new RegexPattern("((?:3|triple)?des|aes-gcm$|aes|rijndael|rc2|cast5|cast128|(?:blow|two)fish|rc4|idea|arcfour|(?:xx|x)?tea)((?<=aes)128|192|256)?((?<=arcfour)[128|256])?(?:(?<=(?:3|triple)des)-ede)?(?:-(cbc|ecb))?", 4 | 2);

  /**
   * Delegates to <code>CipherParams.setParamOne()</code>.
   * @param cipher The \c CipherParams object to be updated.
   * @param paramValue The parameter value to be applied.
   */
  public static void setCipherParamOne(CipherParams cipher , int paramValue)
  {
    cipher.setParamOne(paramValue);
  }

  /**
   * Delegates to <code>CipherParams.setParamTwo()</code>.
   * @param cipher The \c CipherParams object to be updated.
   * @param paramValue The parameter value to be applied.
   */
  public static void setCipherParamTwo(CipherParams cipher , int paramValue)
  {
    cipher.setParamTwo(paramValue);
  }

  /**
   * Sets the key of a <code>CipherParams</code> object.
   * @param cipher The \c CipherParams object to be updated.
   * @param paramValue The parameter value to be applied.
   * @throws CryptoException
   */
  public static void setCipherKeyData(CipherParams cipher , byte[] paramValue)
    throws CryptoException
  {
    // Wrapper instances are called through their own type; all others go through CipherParams.
    if (cipher instanceof CipherEngineWrapper)
      ((CipherEngineWrapper)cipher).setKey(paramValue);
    else
      cipher.setKey(paramValue);
  }

  /**
   * Sets the IV of a <code>CipherParams</code> object.
   * @param cipher The \c CipherParams object to be updated.
   * @param paramValue The parameter value to be applied.
   * @throws CryptoException
   */
  public static void setCipherIvData(CipherParams cipher , byte[] paramValue)
    throws CryptoException
  {
    if (cipher instanceof CipherEngineWrapper)
      ((CipherEngineWrapper)cipher).setIv(paramValue);
    else
      cipher.setIv(paramValue);
  }

  /**
   * Delegates to <code>CipherParams.getOutput()</code>.
   * @param cipher The \c CipherParams object to be read.
   * @return The output of the cipher.
   * @throws CryptoException
   */
  public static byte[] getCipherOutput(CipherParams cipher)
    throws CryptoException
  {
    return cipher.getOutput();
  }

  /**
   * Delegates to <code>CipherParams.setCounter()</code>.
   * @param cipher The \c CipherParams object to be updated.
   * @param counter The value to be applied as the counter.
   * @throws CryptoException
   */
  public static void setCipherCounter(CipherParams cipher , int counter)
    throws CryptoException
  {
    cipher.setCounter(counter);
  }

  /**
   * Delegates to <code>StreamCipherParams.setRounds()</code>.
   * @param cipher The \c StreamCipherParams object to be updated.
   * @param rounds The value to be applied as the rounds value
   * @throws CryptoException
   */
  public static void setStreamParam(StreamCipherParams cipher , int rounds)
    throws CryptoException
  {
    cipher.setRounds(rounds);
  }

  /**
   * Delegates to <code>KeyPairInfo.getSize()</code>.
   * @param keys The \c KeyPairInfo object to be checked.
   * @return The size reported by the given object.
   */
  public static int getKeySizeOf(KeyPairInfo keys)
  {
    return keys.getSize();
  }

  /**
   * Delegates to <code>KeyPairInfo.getResult()</code>.
   * @param keys The \c KeyPairInfo object to be checked.
   * @return The bytes reported by the given object.
   */
  public static byte[] getKeyBytesOf(KeyPairInfo keys)
  {
    return keys.getResult();
  }

  /**
   * Delegates to <code>KeyAgreementParams.setData()</code>.
   * @param keyAgreement The \c KeyAgreementParams object to be updated.
   * @param paramValue The value to be applied.
   * @throws CryptoException
   */
  public static void setAgreementData(KeyAgreementParams keyAgreement , byte[] paramValue)
    throws CryptoException
  {
    keyAgreement.setData(paramValue);
  }

  /**
   * Creates a configured <code>CipherParams</code> object from a symmetric algorithm name.
   * @return A configured <code>CipherParams</code> instance.
   * @param algorithmName The algorithm name spec to use.
   * @throws CryptoException if the algorithm is not supported
   */
  public static CipherParams createSymmetricCipher(String algorithmName)
    throws CryptoException
  {
    RegexMatcherResult m = SYMMETRIC_ALGORITHM_PATTERN.matcher(algorithmName);
    if (m.find()) {
      // Only the family name from group 1 is passed on; size and mode suffixes are dropped.
      return ProviderRegistry.getInstance().createCipher(m.group(1));
    }
    throw new CryptoException("Symmetric algorithm \"" + algorithmName + "\" is not supported.");
  }

  /**
   * Looks up a <code>RandomSource</code> with the given name.
   * @param generatorName The name of the RandomSource provider.
   * @return A <code>RandomSource</code> provider, if one was found; <code>null</code> on error.
   */
  public static RandomSource findRandomGenerator(String generatorName)
  {
    // Stays null when the registry throws a CryptoException. The error is swallowed, not rethrown.
    RandomSource generator = null;
    try
    {
      generator = ProviderRegistry.getInstance().createRandomSource(generatorName);
    }
    catch (CryptoException ignored)
    {
    }
    return generator;
  }

  /**
   * Creates a configured <code>KeyPairInfo</code> object for the given algorithm name.
   * @return A configured <code>KeyPairInfo</code> instance.
   * @throws CryptoException
   */
  public static KeyPairInfo createKeyPairGenerator(String algorithmName)
    throws CryptoException
  {
    return ProviderRegistry.getInstance().createKeyPairGenerator(algorithmName);
  }

  /**
   * Creates a configured <code>KeyPairInfo</code> object for the given algorithm name.
   * @return A configured <code>KeyPairInfo</code> instance.
   * @throws CryptoException
   */
  public static KeyPairInfo createKeyAgreement(String algorithmName)
    throws CryptoException
  {
    return ProviderRegistry.getInstance().createKeyAgreement(algorithmName);
  }

  public static KeyAgreementParams createKeyAgreementByName(String algorithmName)
    throws CryptoException
  {
    return ProviderRegistry.getInstance().createKeyAgreementParams(algorithmName);
  }

  /**
   * Creates a configured <code>StreamCipherParams</code> object for the given algorithm name.
   * @return A configured <code>StreamCipherParams</code> instance.
   * @throws CryptoException
   */
  public static StreamCipherParams createStreamCipher(String algorithmName)
    throws CryptoException {
    return ProviderRegistry.getInstance().createStreamCipher(algorithmName);
  }

  public static byte[] newRandomBytes(int numBytesRequired)
  {
    byte[] buffer = new byte[numBytesRequired];
    fillRandomBytesRange(buffer, 0, numBytesRequired);
    return buffer;
  }

  public static byte[] newRandomBytesFrom(RandomSource rng, int numBytesRequired)
  {
    byte[] buffer = new byte[numBytesRequired];
    fillFromGenerator(rng, buffer, 0, numBytesRequired);
    return buffer;
  }

  public static void fillRandomBytes(byte[] buffer)
  {
    fillRandomBytesRange(buffer, 0, buffer.length);
  }

  /**
   * Fills a given byte buffer with data from the "RNG" random source.
   * @param buffer The \c byte buffer to be filled with random data.
   * @param offset The offset within the buffer to start filling data.
   * @param numBytesRequired The number of random bytes required.
   */
  public static void fillRandomBytesRange(byte[] buffer, int offset, int numBytesRequired)
  {
    // If no "RNG" source is found, the generator is null and the fill below throws
    // NullPointerException.
    RandomSource generator = findRandomGenerator("RNG");
    fillFromGenerator(generator, buffer, offset, numBytesRequired);
  }

  /**
   * Fills a given byte buffer with data retrieved from a <code>RandomSource</code>.
   * @param rng The generator to use.
   * @param buffer The \c byte buffer to be filled with random data.
   * @param offset The offset within the buffer to start filling data.
   * @param numBytesRequired The number of bytes required.
   */
  public static void fillFromGenerator(RandomSource rng, byte[] buffer, int offset, int numBytesRequired)
  {
    // The count is clamped to the space left after offset. For example, length 16, offset 10 and a
    // request of 8 write only 6 bytes. Bytes before offset are left as they are. An offset past
    // the end gives a negative size, and the array allocation throws.
    int sz = Math.min(numBytesRequired, buffer.length - offset);
    byte[] tmpBuf = new byte[sz];
    rng.nextBytes(tmpBuf);
    System.arraycopy(tmpBuf, 0, buffer, offset, sz);
  }

  /**
   * Generate a digital signature for some data, given the key to use and the digest algorithm.
   * @param signingKey The signing key
   * @param rawData The data to be signed
   * @param digest The digest name to apply
   * @throws CryptoException if the key type or digest is not supported
   */
  public static byte[] signData(Object signingKey, byte[] rawData, String digest)
    throws CryptoException {
    // The raw data is first reduced with the object created for the digest name, then signed as
    // pre-digested data.
    byte[] output = createKeyPairGenerator(digest).compute(rawData);
    return signDataWith(signingKey, output, digest);
  }

  /**
   * Generate a digital signature for pre-digested data, given the key to use and the digest algorithm.
   * @param signingKey The signing key
   * @param digestData The data to be signed, pre-digested
   * @param digest The digest name used
   * @throws CryptoException if the key type or digest is not supported
   */
  public static byte[] signDataWith(Object signingKey, byte[] digestData, String digest)
    throws CryptoException {
    // Key types are checked in order: RSA, DSA, ECC. RSA and DSA receive the digest name; ECC
    // signs the digest bytes alone. A null key reaches the throw below and fails on toString()
    // with NullPointerException.
    if (signingKey instanceof RsaPublicKey)
    {
      RsaEngine rsa = (RsaEngine)createStreamCipher("RSA");
      rsa.importKey((RsaPublicKey)signingKey);
      return rsa.sign(digestData, digest);
    }

    if (signingKey instanceof DsaPublicKey)
    {
      DsaSigner dsa = (DsaSigner)createStreamCipher("DSA");
      dsa.importParameters((DsaPublicKey)signingKey);
      return dsa.signWithAlgorithm(digestData, digest);
    }

    if (signingKey instanceof EccPublicKey)
    {
      EccEngine ecc = (EccEngine)createStreamCipher("ECC");
      ecc.importKey((EccPublicKey)signingKey);
      return ecc.sign(digestData);
    }

    throw new CryptoException("Cannot use \"" + signingKey.toString() + "\" algorithm for data signing.");
  }

  /**
   * Verify a digital signature, given the signed raw data, the key to use and the digest algorithm used when making the signature.
   * @param key The verification key
   * @param sig The signature
   * @param rawData The data that was signed, raw data (not pre-digested)
   * @param digest The digest name applied
   * @return <code>true</code> if the signatures match; <code>false</code> otherwise
   */
  public static boolean verifySignature(Object key, byte[] sig, byte[] rawData, String digest)
  {
    // Any CryptoException, from hashing or from verification, yields false instead of propagating.
    try {
      byte[] digestData = createKeyPairGenerator(digest).compute(rawData);
      return verifySignatureWith(key, sig, digestData, digest);
    }
    catch (CryptoException ignored)
    {
    }
    return false;
  }

  /**
   * Verify a digital signature, given the signed digest data, the key to use and the digest algorithm used when making the signature.
   * @param key The verification key
   * @param sig The signature
   * @param digestData The signed digest data
   * @param digest The digest name applied
   * @return <code>true</code> if the signatures match; <code>false</code> otherwise
   */
  public static boolean verifySignatureWith(Object key, byte[] sig, byte[] digestData, String digest)
  {
    try {
      if (key instanceof RsaPublicKey) {
        RsaEngine rsa = (RsaEngine)createStreamCipher("RSA");
        rsa.importKey((RsaPublicKey)key);
        return rsa.verify(digestData, digest, sig);
      }
      if (key instanceof EccPublicKey) {
        EccEngine ecc = (EccEngine)createStreamCipher("ECC");
        ecc.importKey((EccPublicKey)key);
        return ecc.verify(digestData, sig);
      }

      // Any other key is handled as DSA; a key of no known type does not verify.
      if (!(key instanceof DsaPublicKey)) {
        return false;
      }
      DsaSigner dsa = (DsaSigner)createStreamCipher("DSA");
      dsa.importParameters((DsaPublicKey)key);
      return dsa.verifyWithAlgorithm(digestData, digest, sig);
    }
    catch (CryptoException ignored)
    {
    }
    return false;
  }

  /**
   * Encrypt data with given public key
   * @param key The public key
   * @param plainTextData The data to encrypt.
   * @throws CryptoException if there is a problem with the encryption
   */
  public static byte[] encryptWithPublicKey(Object key, byte[] plainTextData, boolean padding)
    throws CryptoException {
    // Only RSA keys can encrypt here. Other keys throw, with the message naming "DSA" for DSA keys
    // and "UNKNOWN" otherwise.
    if (key instanceof RsaPublicKey) {
      RsaEngine rsa = (RsaEngine)createStreamCipher("RSA");
      rsa.importKey((RsaPublicKey)key);
      return rsa.encrypt(plainTextData, padding);
    }

    String name = "UNKNOWN";
    if (key instanceof DsaPublicKey) {
      name = "DSA";
    }
    throw new CryptoException("Algorithm \"" + name + "\" cannot be used to for public-key data encryption.");
  }

  /**
   * Decrypt data with given public key
   * @param key The public key
   * @param cipherTextData The data to decrypt.
   * @throws CryptoException if there is a problem with the decryption
   */
  public static byte[] decryptWithPublicKey(Object key, byte[] cipherTextData, boolean padding)
    throws CryptoException {
    // Same rule as encryption: only RSA keys are accepted.
    if (key instanceof RsaPublicKey) {
      RsaEngine rsa = (RsaEngine)createStreamCipher("RSA");
      rsa.importKey((RsaPublicKey)key);
      return rsa.decrypt(cipherTextData, padding);
    }

    String name = "UNKNOWN";
    if (key instanceof DsaPublicKey) {
      name = "DSA";
    }
    throw new CryptoException("Algorithm \"" + name + "\" cannot be used to for public-key data decryption.");
  }

  public static byte[] toUnsignedBytes(BigInteger n) {
    // toByteArray() is two's-complement and adds a zero octet when the top bit is set. For
    // example, 255 gives {0x00, 0xFF}, which becomes {0xFF}. Zero gives {0x00}, which becomes an
    // empty array.
    return stripLeadingZero(n.toByteArray());
  }

  /**
   * Strip the leading zero octet from an unsigned big-endian octet string.
   * @return the big-endian octet string without the leading zero octet
   */
  public static byte[] stripLeadingZero(byte[] from) {
    // At most one zero octet is removed: {0, 0, 5} becomes {0, 5}. An empty array throws
    // ArrayIndexOutOfBoundsException.
    if (from[0] == 0) {
      byte[] result = new byte[from.length - 1];
      System.arraycopy(from, 1, result, 0, result.length);
      return result;
    }
    return from;
  }

  /**
   * Add a leading zero octet to a big-endian octet string whose first octet has the high bit set.
   * @return the big-endian octet string, with a leading zero octet where required
   */
  public static byte[] addLeadingZero(byte[] from) {
    // Java bytes are signed, so a negative first byte means its high bit is set. For example,
    // {0x80} becomes {0x00, 0x80}. An empty array throws ArrayIndexOutOfBoundsException.
    if (from[0] < 0) {
      byte[] result = new byte[from.length + 1];
      System.arraycopy(from, 0, result, 1, from.length);
      result[0] = 0;
      return result;
    }
    return from;
  }

  public static int getMinValue(KeySizeRange keyLength) {
    return keyLength.getMin();
  }

  public static int getMaxValue(KeySizeRange keyLength) {
    return keyLength.getMax();
  }

  public static int getStepValue(KeySizeRange keyLength) {
    return keyLength.getStep();
  }

  /**
   * A size is valid when it lies within some range and is a whole number of steps above that
   * range's minimum. With min 128, max 256 and step 64, 192 passes and 160 fails. An empty array
   * gives false, and a zero step allows the minimum only.
   */
  public static boolean isValidKeySize(KeySizeRange[] keyLengths, int keySize) {
    boolean validKeySize = false;
    for (int i = 0; i < keyLengths.length; i++) {
      KeySizeRange range = keyLengths[i];
      if ((keySize >= getMinValue(range)) &&
              (keySize <= getMaxValue(range)) &&
              (getStepValue(range) == 0 ? keySize == getMinValue(range) : (keySize - getMinValue(range)) % getStepValue(range) == 0)) {
        validKeySize = true;
        return validKeySize;
      }
    }
    return validKeySize;
  }

  /**
   * Always throws. The message reports the lowest minimum and highest maximum across all ranges,
   * plus the first non-zero step. For example, ranges 64..128 and 192..256, both with step 64,
   * report "between 64 and 256". Zero marks "not yet set", so a range minimum of 0 is replaced by
   * the next range's minimum.
   */
  public static void throwInvalidKeySize(KeySizeRange[] keyLengths)
    throws CryptoException {
    int minKeySize = 0;
    int maxKeySize = 0;
    int stepSize = 0;
    for (int i = 0; i < keyLengths.length; i++) {
      KeySizeRange range = keyLengths[i];
      if ((minKeySize == 0) || (getMinValue(range) < minKeySize))
        minKeySize = getMinValue(range);
      if ((maxKeySize == 0) || (getMaxValue(range) > maxKeySize))
        maxKeySize = getMaxValue(range);
      if (stepSize == 0)
        stepSize = getStepValue(range);
    }
    throw new CryptoException("Invalid key size: must be a multiple of " + stepSize + " bits between " + minKeySize + " and " + maxKeySize + ".");
  }

  /* Prime sequence/modulus */

  private static BigInteger findSmallPrime(final BigInteger rangeStart, final BigInteger rangeEnd, final BigInteger currentModulus, final BigInteger currentFactor)
    throws CryptoException {
    BigInteger prime;
    // A common factor greater than one is returned directly when it lies in [rangeStart,
    // rangeEnd]; otherwise no prime is found.
    final BigInteger gcd = currentModulus.gcd(currentFactor);
    BigInteger two = BigInteger.valueOf(2L);
    if (!gcd.equals(BigInteger.ONE)) {
      if (rangeStart.compareTo(gcd) <= 0 && gcd.compareTo(rangeEnd) <= 0) {
        prime = gcd;
      }
      else {
        prime = null;
      }
    }
    else if (currentFactor.testBit(0)) {
      // An odd factor is doubled, so the recursive call has an even factor and never returns to
      // this branch. The recursion is at most one level deep.
      final BigInteger a = BigInteger.ONE.subtract(currentModulus).mod(two).multiply(currentFactor);
      final BigInteger b = a.add(currentModulus);
      final BigInteger c = currentFactor.multiply(two);
      prime = findSmallPrime(rangeStart, rangeEnd, b, c);
    }
    else {
      final BigInteger d = currentModulus.subtract(rangeStart);
      // BigInteger.mod is never negative, so e is the smallest value at or above rangeStart that
      // is congruent to currentModulus modulo currentFactor. For example, modulus 7, start 20 and
      // factor 4 give e = 23.
      final BigInteger e = d.mod(currentFactor).add(rangeStart);
      if (e.compareTo(rangeEnd) == 1) {
        prime = null;
      }
      else {
        PrimeSequence sequence = new PrimeSequence(e, rangeEnd, currentFactor);
        prime = sequence.next();
        while (prime != null) {
          // Certainty 20 means a composite passes with probability at most 2^-20. The first
          // passing candidate is returned, or null once the sequence runs out.
          if (prime.isProbablePrime(20)) {
            break;
          }
          prime = sequence.next();
        }
      }
    }
    return prime;
  }

  /**
   * Searches short windows at random starting points until one yields a prime. rangeEnd must not
   * be below rangeStart, or the offset draw below never terminates.
   */
  public static BigInteger findRandomPrime(final BigInteger rangeStart, final BigInteger rangeEnd, final BigInteger currentModulus, final BigInteger currentFactor, final Random prng)
    throws CryptoException {
    BigInteger prime;
    BigInteger minPrime = null;
    int limit = 0;
    while (true) {
      // Checked only on the 16th pass. It searches the whole range once and returns null when it
      // holds no prime, so an empty range does not loop forever.
      if (++limit == 16) {
        minPrime = findSmallPrime(rangeStart, rangeEnd, currentModulus, currentFactor);
        if (minPrime == null) {
          prime = null;
          break;
        }
        final BigInteger maxResult = findSmallPrime(minPrime.add(BigInteger.ONE), rangeEnd, currentModulus, currentFactor);
        if (maxResult == null) {
          prime = minPrime;
          break;
        }
      }
      final BigInteger range = rangeEnd.subtract(rangeStart);
      BigInteger randomOffset;
      do {
        // Rejection sampling gives an offset uniform in [0, range]. For example, range 100 has bit
        // length 7, so draws of 101..127 are rejected and redrawn.
        randomOffset = new BigInteger(range.bitLength(), prng);
      }
      while (randomOffset.compareTo(range) > 0);
      final BigInteger minRandom = randomOffset.add(rangeStart);
      // The window spans currentFactor times the bit length of rangeEnd, clipped at rangeEnd. For
      // example, factor 2 with a 512-bit end gives a width of 1024.
      BigInteger maxRandom = minRandom.add(currentFactor.multiply(BigInteger.valueOf(rangeEnd.bitLength())));
      if (maxRandom.compareTo(rangeEnd) > 0) {
        maxRandom = rangeEnd;
      }
      prime = findSmallPrime(minRandom, maxRandom, currentModulus, currentFactor);
      if (prime != null) {
        break;
      }
    }
    return prime;
  }
}
