package GaldeTor;

/**
 * The attribute type OID of an AttributeTypeAndValue.
 */
class FirstStageDecoder extends ObjectIdentifierField {
}
