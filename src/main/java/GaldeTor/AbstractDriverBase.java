/*
 * Declares an empty package-private subclass of PacketHeader that adds no members.
 */
package GaldeTor;

class AbstractDriverBase extends PacketHeader {

}
