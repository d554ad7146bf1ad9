/*
 * Makes counter-mode keystream blocks: each getOutput call adds the counter to the IV and encrypts
 * the result as one block through the wrapped engine, which starts as ECB without padding. Key and
 * IV are copied when set, so later changes to the caller's arrays have no effect.
 */
package GaldeTor;

import java.math.BigInteger;

/**
 * CipherParams over a CipherEngine for one algorithm; ECB without padding until set otherwise.
 */
public class CipherEngineWrapper
	extends CipherParams
{
	private final CipherEngine engine;
	private byte[] iv = new byte[0];
	private long counter;

	public CipherEngineWrapper(String algorithm)
	{
		engine = new CipherEngine(null, this, algorithm);
		engine.setMode(SymmetricCipher.MODE_ECB);
		engine.setPadding(SymmetricCipher.PADDING_NONE);
	}

	public void setParamOne(int value)
	{
		// An invalid value throws PgpException from the engine, not CryptoException.
		engine.setMode(value);
	}

	public void setParamTwo(int value)
	{
		engine.setPadding(value);
	}

	public void setKey(byte[] key)
		throws CryptoException
	{
		engine.setKey(key == null ? null : key.clone());
	}

	public void setIv(byte[] iv)
		throws CryptoException
	{
		this.iv = iv == null ? new byte[0] : iv.clone();
		engine.setIv(this.iv);
	}

	public void setCounter(int counter)
		throws CryptoException
	{
		this.counter = counter;
	}

	public byte[] getOutput()
		throws CryptoException
	{
		if (iv.length == 0)
			throw new CryptoException("No IV specified.");
		// The IV is an unsigned big-endian number; counter is used, then advanced.
		byte[] sum = new BigInteger(1, iv).add(BigInteger.valueOf(counter++)).toByteArray();
		byte[] block = new byte[iv.length];
		// Keeps the low iv.length bytes and drops any carry past the top: an all-0xFF 16-byte IV
		// plus 1 gives 17 bytes, 01 then zeros, so the block is all zeros.
		for (int i = 1; i <= Math.min(block.length, sum.length); i++)
			block[block.length - i] = sum[sum.length - i];
		try
		{
			// With ECB and no padding the IV length must be a whole cipher block.
			return engine.process(block, true);
		}
		catch (PgpException ex)
		{
			throw new CryptoException(ex.getMessage());
		}
	}
}
