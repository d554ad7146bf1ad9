/*
 * Compresses a byte stream in pieces with one zlib Deflater. compress and compressRange feed input
 * and return whatever it emits, and finish flushes the rest and ends the Deflater.
 */
package GaldeTor;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * A zlib stream; each call returns the compressed bytes it has ready (possibly none).
 */
class StreamCompressor {
  private final Deflater deflater = new Deflater();

  byte[] compress(byte[] b) {
    return compressRange(b, 0, b.length);
  }

  byte[] compressRange(byte[] b, int off, int len) {
    deflater.setInput(b, off, len);
    return drain();
  }

  byte[] finish() {
    deflater.finish();
    byte[] out = drain();
    // end frees the Deflater, so no call may follow finish.
    deflater.end();
    return out;
  }

  private byte[] drain() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[65536];
    int n;
    // Loops until deflate returns 0, which means it needs more input or, after finish, has written
    // everything.
    while ((n = deflater.deflate(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }
}
