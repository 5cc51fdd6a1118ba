package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.sun.security.ssl.sec.HandshakeHash;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLProtocolException;

/**
 * The handshake bytes received so far. Records are appended as they arrive; messages are read
 * from the front. Consumed bytes enter the handshake hash only when digestNow is called, so a
 * message can be checked against the hash of the messages before it.
 */
public final class HandshakeInStream extends InputStream {

    private final HandshakeHash handshakeHash;

    private byte[] buf = new byte[0];

    private int pos;

    private int count;

    private int markPos;

    // bytes before this offset have been hashed (or deliberately left out of the hash)
    private int lastHashed;

    HandshakeInStream(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    /**
     * Appends the content of a handshake record. The buffer is emptied first when everything in
     * it has been read and hashed.
     */
    void incomingRecord(byte[] b, int off, int len) {
        // The buffer restarts at offset 0 only when nothing is unread and nothing awaits hashing.
        // Otherwise bytes still owed to the hash would be overwritten.
        if (pos == count && lastHashed == pos) {
            pos = count = markPos = lastHashed = 0;
        }
        if (count + len > buf.length) {
            // Grows to at least double the old size. For example, 10 bytes held and 30 arriving in
            // a 16-byte buffer gives max(40, 32) = 40.
            byte[] grown = new byte[Math.max(count + len, buf.length * 2)];
            System.arraycopy(buf, 0, grown, 0, count);
            buf = grown;
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * Hashes every byte read since the last call.
     */
    void digestNow() {
        // Hashes the bytes from lastHashed up to pos. Bytes read but not yet digested stay out of
        // the hash until this call.
        handshakeHash.update(buf, lastHashed, pos - lastHashed);
        lastHashed = pos;
    }

    /**
     * Leaves the bytes read since the last digest out of the hash (HelloRequest is not hashed).
     */
    void ignoreDigest() {
        lastHashed = pos;
    }

    @Override
    public int available() {
        return count - pos;
    }

    @Override
    public int read() {
        return pos < count ? buf[pos++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (pos >= count) {
            // A zero-length request returns 0 even when no bytes are left, as InputStream
            // requires.
            return len == 0 ? 0 : -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readLimit) {
        markPos = pos;
    }

    @Override
    public void reset() {
        // Only one mark is kept. readLimit is ignored, since the bytes stay in the buffer.
        pos = markPos;
    }

    /**
     * Reads exactly b.length bytes; a message shorter than that is a protocol error.
     */
    public void readFully(byte[] b) throws IOException {
        checkAvailable(b.length);
        read(b, 0, b.length);
    }

    public int getInt8() throws IOException {
        checkAvailable(1);
        return read();
    }

    public int getInt16() throws IOException {
        checkAvailable(2);
        // Big-endian, because Java evaluates the reads left to right. For example, bytes 0x01 0x02
        // give 0x0102 = 258.
        return (read() << 8) | read();
    }

    public int getInt24() throws IOException {
        checkAvailable(3);
        return (read() << 16) | (read() << 8) | read();
    }

    public byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    public byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    public byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int len) throws IOException {
        byte[] b = new byte[len];
        readFully(b);
        return b;
    }

    private void checkAvailable(int len) throws SSLProtocolException {
        // Throws before anything is read, so a short field leaves pos where it was.
        if (len > count - pos) {
            throw new SSLProtocolException("Not enough data to fill declared vector size");
        }
    }
}
