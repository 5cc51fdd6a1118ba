package cfca.sadk.tls.sun.security.ssl;

import java.io.IOException;

/**
 * A compression method; only null (0) is ever offered or accepted.
 */
public final class CompressionMethod {

    public static final int NULL = 0;

    public int value;

    /**
     * Only NULL is defined here; any other number is still held and prints as unknown, e.g. 1
     * prints as unknown-1.
     */
    public CompressionMethod(int value) {
        this.value = value;
    }

    public CompressionMethod(HandshakeInStream in) throws IOException {
        // One byte on the wire, so the value read is always 0 to 255.
        this.value = in.getInt8();
    }

    @Override
    public String toString() {
        return value == NULL ? "NULL" : "unknown-" + value;
    }
}
