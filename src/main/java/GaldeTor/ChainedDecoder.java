package GaldeTor;

/**
 * Runs two decoders in sequence. The second is untagged and only starts once the first reports
 * done.
 */
class ChainedDecoder extends BaseDecoder
{
  FirstStageDecoder firstStage = new FirstStageDecoder();
  BaseDecoder secondStage = new BaseDecoder();

  public ChainedDecoder() {
    super();
    this.tag = 48;
    this.secondStage.setTagged(false);
  }

  @Override
  public void process(BerBuffer ioBuf)
    throws CalendarException
  {
    // Both stages write into a scratch buffer, which is wrapped in this tag before its bytes are
    // appended to ioBuf.
    BerBuffer iBuffer = new BerBuffer();
    this.firstStage.process(iBuffer);
    this.secondStage.process(iBuffer);
    iBuffer.setTag(this.tag);
    ioBuf.write(iBuffer.toByteArray());
  }

  @Override
  protected int decodeBlock(byte[] data, int n)
  {
    int newN = this.firstStage.decode(data, n);
    // Returns early while the first stage still needs input; the second stage sees no data until
    // then.
    if (!this.firstStage.done)
      return newN;
    newN = this.secondStage.decode(data, newN);
    if (!this.secondStage.done)
      return newN;
    // The second stage is finished only once it is done, and the remaining input goes to
    // decodeNext.
    this.secondStage.finish();
    return decodeNext(data, newN);
  }
}
