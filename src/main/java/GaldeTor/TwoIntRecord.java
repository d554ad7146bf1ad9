/*
 * Packet of type 7 whose payload is two ints and optional raw bytes. encode builds the payload,
 * then MessagePacket.encode frames it; decode parses the superclass first, leaving objBytes null
 * when nothing remains.
 */
package GaldeTor;

class TwoIntRecord
  extends MessagePacket
{
  private int aint = 0;
  private int abint = 0;
  private byte[] objBytes = null;
  
  @Override
  public byte[] encode()
  {
    PacketBuffer bb = new PacketBuffer();
    bb.writeInt(aint);
    bb.writeInt(abint);
    if (objBytes != null) {
      bb.writeBytes(objBytes);
    }
    setType(7);
    setPayload(bb.toByteArray());
    return super.encode();
  }
  
  @Override
  public void decode(byte[] ab)
  {
    super.decode(ab);
    PacketBuffer b = new PacketBuffer(getPayload());
    aint = b.readInt();
    abint = b.readInt();
    int len = b.remaining();
    objBytes = null;
    if (len > 0) {
      objBytes = b.readBytes();
    }
  }
}
