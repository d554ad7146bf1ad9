/*
 * Byte array that grows as needed and keeps a count of used bytes. Text methods encode and decode
 * UTF-8 over the used bytes only, and clear just resets the count, so the capacity stays.
 */
package GaldeTor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that also holds text (UTF-8).
 */
public class DigestBuffer {
    private byte[] buffer = new byte[64];

    private int count;

    public void clear() {
        this.count = 0;
    }

    /** The backing array; only the first size() bytes are used. */
    public byte[] getBuffer() {
        return this.buffer;
    }

    public int size() {
        return this.count;
    }

    public int length() {
        return this.count;
    }

    public byte[] getBytes() {
        // Returns a copy cut to the used length, unlike getBuffer.
        return Arrays.copyOf(this.buffer, this.count);
    }

    public void setBytes(byte[] data) {
        clear();
        write(data, data.length);
    }

    public void write(byte[] data) {
        write(data, data.length);
    }

    public void setText(String s) {
        clear();
        append(s);
    }

    public String toText() {
        return asString();
    }

    /** Drops leading and trailing white space. */
    public void trim() {
        setText(asString().trim());
    }

    public boolean startsWith(String s) {
        return asString().startsWith(s);
    }

    public int indexOf(String s) {
        return asString().indexOf(s);
    }

    public void write(byte[] data, int len) {
        write(data, 0, len);
    }

    public void write(byte[] data, int off, int len) {
        // Capacity doubles or jumps straight to the needed size, whichever is larger: at 64 bytes
        // with 60 used, writing 10 grows it to 128 and writing 200 grows it to 260.
        if (this.count + len > this.buffer.length)
            this.buffer = Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.count + len));
        System.arraycopy(data, off, this.buffer, this.count, len);
        this.count += len;
    }

    public void writeByte(int b) {
        // The cast keeps only the low 8 bits of b.
        write(new byte[] {(byte)b}, 1);
    }

    public void append(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        write(b, b.length);
    }

    public String asString() {
        // Decoding covers only the used bytes, so bytes left past count after clear never show.
        return new String(this.buffer, 0, this.count, StandardCharsets.UTF_8);
    }

    /** True when the buffer ends with the last n bytes of tail. */
    public boolean endsWith(byte[] tail, int n) {
        if (tail == null || tail.length < n || this.count < n)
            return false;
        // Compares the last n used bytes with the last n bytes of tail: a buffer ending in CR LF
        // matches a CR LF tail with n 2, and n 0 is true whenever tail is non-null.
        return Arrays.equals(this.buffer, this.count - n, this.count, tail, tail.length - n, tail.length);
    }
}
