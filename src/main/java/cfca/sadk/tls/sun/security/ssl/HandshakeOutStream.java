/*
 * Buffers outgoing handshake messages and hands them to the record layer. Messages serialize
 * themselves through the put helpers, which write fixed-width big-endian integers, length-prefixed
 * vectors and raw wire fields into one growing array. Nothing is sent until flush. flush first
 * adds the buffered bytes to the handshake hash that the Handshaker also gives its input stream,
 * then passes them on, so sent and received messages land in one transcript in the order they are
 * flushed or digested.
 */
package cfca.sadk.tls.sun.security.ssl;

import cfca.sadk.tls.sun.security.ssl.extension.HelloExtensions;
import cfca.sadk.tls.sun.security.ssl.message.HandshakeType;
import cfca.sadk.tls.sun.security.ssl.sec.CipherSuite;
import cfca.sadk.tls.sun.security.ssl.sec.HandshakeHash;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * Collects outgoing handshake messages. flush hashes what was written and sends it as handshake
 * records.
 */
public class HandshakeOutStream extends OutputStream {

    private final HandshakeHash handshakeHash;

    private final RecordLayer layer;

    /**
     * Starts at 1024 bytes and only grows; flush resets count, so the same array is reused for the
     * next messages.
     */
    private byte[] buf = new byte[1024];

    private int count;

    HandshakeOutStream(HandshakeHash handshakeHash, RecordLayer layer) {
        this.handshakeHash = handshakeHash;
        this.layer = layer;
    }

    @Override
    public void write(int b) {
        ensureCapacity(1);
        // The cast keeps only the low 8 bits, e.g. write(0x1234) stores 0x34, which is what
        // putInt16 and putInt24 rely on.
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void ensureCapacity(int len) {
        if (count + len > buf.length) {
            // Doubling keeps appends cheap, e.g. count 1000, length 1024 and 100 new bytes gives
            // max(1100, 2048) = 2048.
            buf = Arrays.copyOf(buf, Math.max(count + len, buf.length * 2));
        }
    }

    /**
     * A lone HelloRequest is sent without entering the handshake hash.
     */
    @Override
    public void flush() throws IOException {
        // Without this an empty flush would hash nothing and still send an empty handshake record.
        if (count == 0) {
            return;
        }
        // A HelloRequest is exactly 4 bytes (type plus a zero 24-bit length), so the skip applies
        // only when it is the only thing buffered; buffered together with other messages, it is
        // hashed.
        if (count != 4 || buf[0] != HandshakeType.ht_hello_request) {
            handshakeHash.update(buf, 0, count);
        }
        int len = count;
        // The buffer is emptied before the write, so it is empty afterwards even when sendRecord
        // throws.
        count = 0;
        sendRecord(buf, 0, len);
    }

    void sendRecord(byte[] b, int off, int len) throws IOException {
        // All buffered messages go to the record layer as handshake content in a single call.
        layer.writeRecord(RecordLayer.ct_handshake, b, off, len);
    }

    public void putInt8(int i) throws IOException {
        // The range check comes before any byte is written, so a rejected value leaves the buffer
        // unchanged.
        checkOverflow(i, 0xFF);
        write(i);
    }

    public void putInt16(int i) throws IOException {
        checkOverflow(i, 0xFFFF);
        write(i >> 8);
        write(i);
    }

    public void putInt24(int i) throws IOException {
        // For example, 0x010203 is written as 01 02 03, most significant byte first.
        checkOverflow(i, 0xFFFFFF);
        write(i >> 16);
        write(i >> 8);
        write(i);
    }

    /**
     * A null value is written as an empty vector.
     */
    public void putBytes8(byte[] b) throws IOException {
        // The 1-byte prefix limits the vector to 255 bytes; a longer one fails in putInt8 before
        // any byte is written.
        putInt8(b == null ? 0 : b.length);
        putBytes(b);
    }

    public void putBytes16(byte[] b) throws IOException {
        putInt16(b == null ? 0 : b.length);
        putBytes(b);
    }

    public void putBytes24(byte[] b) throws IOException {
        putInt24(b == null ? 0 : b.length);
        putBytes(b);
    }

    private void putBytes(byte[] b) {
        if (b != null) {
            write(b, 0, b.length);
        }
    }

    private static void checkOverflow(int length, int limit) throws SSLException {
        // Accepts 0 through limit inclusive, so putInt8 takes 255 and rejects 256 and every
        // negative value.
        if (length < 0 || length > limit) {
            throw new SSLException("Field length overflow, the field length (" + length + ") should be less than " + limit);
        }
    }

    public void putOpaque(ProtocolVersion version) {
        // Two bytes, major then minor, with no length prefix.
        write(version.major);
        write(version.minor);
    }

    public void putOpaque(RandomCookie random) {
        // The random is written raw at its own length, with no length prefix.
        write(random.random, 0, random.random.length);
    }

    public void putOpaque(SessionId sessionId) throws IOException {
        // The session id is a 1-byte-length vector, so an id longer than 255 bytes throws.
        putBytes8(sessionId.getId());
    }

    public void putOpaque(CipherSuite suite) throws IOException {
        putInt16(suite.id);
    }

    public void putOpaque(CompressionMethod method) throws IOException {
        putInt8(method.value);
    }

    public void putOpaque(HelloExtensions extensions) throws IOException {
        // The extensions write their own encoding through this stream.
        extensions.send(this);
    }
}
