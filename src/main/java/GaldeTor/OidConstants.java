/*
 * Holds object identifiers as dotted-decimal strings, one constant per algorithm, PKCS content
 * type, attribute, bag type, X.500 name element or certificate extension. The class is
 * package-private, so despite the public modifiers only code in GaldeTor can reach these. Each is
 * a compile-time constant, so Java copies its text into every class that uses it, and a changed
 * value needs those classes recompiled. Since they are plain strings, they match only by exact
 * text, and several values are text prefixes of others.
 */
package GaldeTor;

class OidConstants {
  // DSA and RSA algorithms
  public static final String DSA_KEY_ALGORITHM = "1.2.840.10040.4.1";
  public static final String DSA_SIGNATURE_SHA1 = "1.2.840.10040.4.3";
  /**
   * RSA_ENCRYPTION is a text prefix of SHA256_WITH_RSA and the other two-digit values below:
   * "1.2.840.113549.1.1.11" begins with "1.2.840.113549.1.1.1", so a startsWith test would confuse
   * them.
   */
  public static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";

  // Signature algorithms
  public static final String MD2_WITH_RSA = "1.2.840.113549.1.1.2";
  public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
  public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
  public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
  public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
  public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
  /**
   * Listed by final arc, 11 to 14, rather than by digest size, so SHA224 comes last.
   */
  public static final String SHA224_WITH_RSA = "1.2.840.113549.1.1.14";

  // PKCS 7 - Public-Key Cryptography Standards
  public static final String PKCS7_DATA = "1.2.840.113549.1.7.1";
  public static final String PKCS7_ENVELOPED_DATA = "1.2.840.113549.1.7.3";
  /**
   * Signed data ends in 2, below enveloped data's 3, yet is declared after it; the order here
   * carries no meaning.
   */
  public static final String PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
  public static final String PKCS7_ENCRYPTED_DATA = "1.2.840.113549.1.7.6";

  // PKCS 9 attributes and S/MIME identifiers
  public static final String PKCS9_UNSTRUCTURED_NAME = "1.2.840.113549.1.9.2";
  public static final String PKCS9_CONTENT_TYPE = "1.2.840.113549.1.9.3";
  public static final String PKCS9_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
  public static final String PKCS9_SIGNING_TIME = "1.2.840.113549.1.9.5";
  public static final String PKCS9_SMIME_CAPABILITIES = "1.2.840.113549.1.9.15";
  /**
   * These two extend the PKCS 9 prefix with a .16 sub-arc and differ from the other PKCS 9 values
   * only in name.
   */
  public static final String CMS_COMPRESSED_DATA = "1.2.840.113549.1.9.16.1.9";
  public static final String ZLIB_COMPRESSION = "1.2.840.113549.1.9.16.3.8";

  public static final String PKCS9_FRIENDLY_NAME = "1.2.840.113549.1.9.20";
  public static final String PKCS9_LOCAL_KEY_ID = "1.2.840.113549.1.9.21";
  /**
   * One arc deeper than the other PKCS 9 attributes, under .22.
   */
  public static final String X509_CERTIFICATE_TYPE = "1.2.840.113549.1.9.22.1";

  // Personal Information Exchange
  public static final String PKCS12_PBE_SHA1_RC4_128 = "1.2.840.113549.1.12.1.1";
  public static final String PKCS12_PBE_SHA1_RC4_40 = "1.2.840.113549.1.12.1.2";
  public static final String PKCS12_PBE_SHA1_3DES_192 = "1.2.840.113549.1.12.1.3";
  public static final String PKCS12_PBE_SHA1_2DES_128 = "1.2.840.113549.1.12.1.4";
  public static final String PKCS12_PBE_SHA1_RC2_128 = "1.2.840.113549.1.12.1.5";
  public static final String PKCS12_PBE_SHA1_RC2_40 = "1.2.840.113549.1.12.1.6";
  /**
   * The bag types sit under a .10.1 sub-arc, while the PBE values above use .1.
   */
  public static final String PKCS12_KEY_BAG = "1.2.840.113549.1.12.10.1.1";
  public static final String PKCS12_SHROUDED_KEY_BAG = "1.2.840.113549.1.12.10.1.2";
  public static final String PKCS12_CERT_BAG = "1.2.840.113549.1.12.10.1.3";

  // Digest algorithms
  public static final String MD5_DIGEST = "1.2.840.113549.2.5";
  /**
   * SHA1_DIGEST, SHA1_WITH_RSA_OIW and DES_CBC share the 1.3.14.3.2 prefix, unlike MD5_DIGEST.
   */
  public static final String SHA1_DIGEST = "1.3.14.3.2.26";

  public static final String SHA1_WITH_RSA_OIW = "1.3.14.3.2.29";

  // Symmetric encryption algorithms
  public static final String RC2_CBC = "1.2.840.113549.3.2";
  public static final String RC4_ENCRYPTION = "1.2.840.113549.3.4";
  public static final String TRIPLE_DES_CBC = "1.2.840.113549.3.7";

  // CSP Names
  public static final String MS_CSP_NAME = "1.3.6.1.4.1.311.17.1";

  public static final String DES_CBC = "1.3.14.3.2.7";

  /**
   * AES_ROOT is the shared prefix of the three AES values, and AES128_CBC, ending in 1.2, is
   * itself a text prefix of AES192_CBC, ending in 1.22, so only equality tells them apart.
   */
  public static final String AES_ROOT = "2.16.840.1.101.3.4.1";
  public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
  public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
  public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

  // X.500 elements
  public static final String COMMON_NAME = "2.5.4.3"; //cn
  public static final String SERIAL_NUMBER = "2.5.4.5"; //serialNumber
  public static final String COUNTRY_NAME = "2.5.4.6"; //c
  public static final String LOCALITY_NAME = "2.5.4.7"; //l
  public static final String STATE_NAME = "2.5.4.8"; //s, st
  public static final String STREET_ADDRESS = "2.5.4.9"; //street
  public static final String ORGANIZATION_NAME = "2.5.4.10"; //o
  public static final String ORGANIZATIONAL_UNIT_NAME = "2.5.4.11"; //ou
  public static final String TITLE = "2.5.4.12"; //title
  public static final String POSTAL_CODE = "2.5.4.17"; //postalCode

  /**
   * USER_ID, MAIL and DOMAIN_COMPONENT share one prefix and differ only in the final arc.
   */
  public static final String USER_ID = "0.9.2342.19200300.100.1.1"; //uid
  public static final String MAIL = "0.9.2342.19200300.100.1.3"; //mail

  /**
   * PKCS9_EMAIL uses the PKCS 9 prefix although it is listed among the name elements.
   */
  public static final String PKCS9_EMAIL = "1.2.840.113549.1.9.1"; //email

  public static final String DOMAIN_COMPONENT = "0.9.2342.19200300.100.1.25";

  // Extensions
  public static final String KEY_USAGE = "2.5.29.15";
  public static final String SUBJECT_ALT_NAME = "2.5.29.17";
  public static final String BASIC_CONSTRAINTS = "2.5.29.19";
  public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
  public static final String EXTENDED_KEY_USAGE = "2.5.29.37";
}
