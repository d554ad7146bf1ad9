/*
 * Wraps the JCE "DESede/CBC/PKCS5Padding" transformation. It offers one-shot array encryption and
 * decryption, streaming variants that move data through a 1 MiB buffer, and a block-size query.
 * Every method builds and initialises a fresh Cipher from the given key and IV, so no state
 * carries over between calls. The streaming encryptor also feeds the same plaintext into
 * caller-supplied hashes, so digests and ciphertext come out of a single pass.
 */
package GaldeTor;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEdeCipher
{
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception
	{
		// Start cipher
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		
		// doFinal adds PKCS5 padding, so the output grows to the next multiple of 8 bytes: 13
		// bytes give 16, and 16 bytes give 24.
		return cipher.doFinal(data);
	}
	
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception
	{
		// Start cipher
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		
		// Input whose length is not a multiple of the block size, or whose padding does not check
		// out after decryption, makes doFinal throw.
		return cipher.doFinal(data);
	}
	
	/**
	 * data is a prefix that is hashed and encrypted ahead of the stream; it must be non-null, and
	 * hashes must be a non-null array, though its entries may be null.
	 */
	public static void encryptStream(byte[] data, InputStream plainText, OutputStream cipherText, byte[] key, byte[] iv, HashAlgorithm[] hashes) throws Exception
	{
		// Start cipher
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		
		// Init
		int chunkSize = 1048576;
		byte[] buffer = new byte[chunkSize]; 
		int count = 0;
		// Each hash is reset and then seeded with the prefix, so its digest covers prefix plus
		// stream in the same order as the ciphertext.
		for (int index = 0; (index < hashes.length); index++) {
			if (hashes[index] != null) {
				hashes[index].reset();
				hashes[index].transformBlock(data, 0, data.length, data, 0);
			}
		}
		if (data.length > 0) cipherText.write(cipher.update(data));
		
		// Process
		while ((count = plainText.read(buffer)) > 0)
		{
			for (int index = 0; (index < hashes.length); index++) {
				if (hashes[index] != null) {
					hashes[index].transformBlock(buffer, 0, count, buffer, 0);
				}
			}
			cipherText.write(cipher.update(buffer, 0, count));
		}
		// A zero-length final block closes each hash without adding data.
		for (int index = 0; (index < hashes.length); index++) {
			if (hashes[index] != null) {
				hashes[index].transformFinalBlock(buffer, 0, 0);
			}
		}
		
		// Final
		cipherText.write(cipher.doFinal());
	}
	
	public static void decryptStream(InputStream cipherText, OutputStream plainText, byte[] key, byte[] iv) throws Exception
	{
		// Start cipher
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		
		// Init
		int chunkSize = 1048576;
		byte[] buffer = new byte[chunkSize]; 
		int count = 0;
		
		// Process
		while ((count = cipherText.read(buffer)) > 0)
		{
			// update may hold back the last block, since padding can only be removed in doFinal.
			plainText.write(cipher.update(buffer, 0, count));
		}
		
		// Final
		plainText.write(cipher.doFinal());
	}
	
	public static int getBlockSize(byte[] key, byte[] iv) throws Exception
	{
		// Start cipher
		SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
		
		// For DESede this is 8.
		return cipher.getBlockSize();
	}
}
