/*
 * Fixes the tag to 0x30 after Asn1SetOf's constructor runs, and answers each element request with
 * newComponent().
 */
package GaldeTor;

import java.util.List;

/**
 * SEQUENCE OF: a SET OF under tag 0x30, whose items are made by newComponent.
 */
abstract class SequenceOf extends Asn1SetOf {
  List<BaseDecoder> items = elements;

  SequenceOf() {
    tag = 0x30;
  }

  protected abstract AsnComponent newComponent();

  @Override
  protected BaseDecoder createElement() {
    return newComponent();
  }
}
