/*
 * Only sets the tag to 0x0C, UTF8String; coding comes from BaseDecoder.
 */
package GaldeTor;

/**
 * The UTF8String user principal name of a subject-alternative-name otherName.
 */
class PrincipalNameValue extends BaseDecoder {
  PrincipalNameValue() {
    super(0x0C);
  }
}
