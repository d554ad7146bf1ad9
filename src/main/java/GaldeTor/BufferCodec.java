package GaldeTor;

/**
 * The decrypting BaseCipherStream, under the names that BlockCodec uses: prepared and active are
 * keyReady and ivReady, target is block, process is runCipher.
 */
abstract class BufferCodec
	extends BaseCipherStream
{
	protected boolean prepared, active;
	protected byte[] target = block;

	BufferCodec(byte[] iv, int blockSize, int feedbackSize, int mode, int padding)
	{
		super(iv, blockSize, feedbackSize, mode, padding, true);
	}

	protected abstract void process() throws Exception;

	@Override
	protected boolean isReady()
	{
		return prepared && active;
	}

	@Override
	protected void runCipher() throws Exception
	{
		process();
	}
}
