package cfca.sadk.tls.sun.security.ssl;

/**
 * The sequence number of one direction and the bytes authenticated before each record:
 * seq(8) || type(1) || version(2) || length(2).
 */
public class Authenticator {

    private final byte[] block;

    /**
     * No authentication: the authenticated bytes are empty and no sequence is kept.
     */
    protected Authenticator() {
        // With an empty block, acquireAuthenticationBytes returns an empty array and never counts.
        block = new byte[0];
    }

    protected Authenticator(ProtocolVersion protocolVersion) {
        // The 13 bytes hold the sequence at 0..7 (starting at zero), the type at 8, the version at
        // 9..10 and the length at 11..12.
        block = new byte[13];
        block[9] = protocolVersion.major;
        block[10] = protocolVersion.minor;
    }

    /**
     * Returns the bytes to authenticate a record of the given type and length, then advances the
     * sequence number.
     */
    public final byte[] acquireAuthenticationBytes(byte type, int length) {
        // The copy carries the sequence number before this call increments it.
        byte[] copy = block.clone();
        if (block.length != 0) {
            copy[8] = type;
            // The length is written big-endian, keeping only its low 16 bits, so 0x1234 becomes
            // 0x12 0x34.
            copy[11] = (byte) (length >> 8);
            copy[12] = (byte) length;

            // increase the 64-bit sequence number, most significant byte first
            for (int k = 7; k >= 0; k--) {
                // A byte that wraps to 0 carries into the next more significant byte: 00 FF
                // becomes 01 00. All 0xFF wraps to zero.
                if (++block[k] != 0) {
                    break;
                }
            }
        }
        return copy;
    }
}
