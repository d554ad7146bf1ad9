/*
 * Declares a subclass of PacketHeader that adds no members.
 */
package GaldeTor;

class PgpKeyPacketBase extends PacketHeader {

}
