/*
 * Contract for a byte transform with a fixed block size, working buffer-to-buffer or on whole
 * arrays.
 */
package GaldeTor;

public interface BlockTransform {
  int getBlockSize();

  int processBytes(byte[] inputBuffer, int inputOffset, int inputLen, byte[] outputBuffer, int outputOffset) throws Exception;

  byte[] transformBytes(byte[] value, int mode, int length) throws Exception;
}
