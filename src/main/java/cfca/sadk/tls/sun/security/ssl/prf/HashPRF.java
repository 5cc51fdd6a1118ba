package cfca.sadk.tls.sun.security.ssl.prf;

/**
 * Hash of the TLS 1.2 style PRF; GMTLSv1.1 uses SM3 only.
 */
public enum HashPRF {

    /**
     * SM3 gives a 32-byte digest over 64-byte blocks. HMAC pads its key to the block size.
     */
    SM3("SM3", 32, 64);

    // hash algorithm name
    public final String prfHashAlg;

    // digest length in bytes
    public final int prfHashLength;

    // block size of the hash in bytes
    public final int prfBlockSize;

    private HashPRF(String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }
}
