package cfca.sadk.tls.sun.security.ssl.sec;

/**
 * Record MAC algorithms: MAC size, the hash block size and the hash's minimal padding, all in
 * bytes.
 */
public enum MacAlg {

    /**
     * NULL has no MAC and no padding.
     */
    NULL("NULL", 0, 0, 0),

    /**
     * The 9 bytes of minimal padding are SM3's 0x80 byte plus its 8-byte message length.
     */
    SM3("SM3", 32, 64, 9);

    public final String name;

    public final int size;

    public final int hashBlockSize;

    public final int minimalPaddingSize;

    private MacAlg(String name, int size, int hashBlockSize, int minimalPaddingSize) {
        this.name = name;
        this.size = size;
        this.hashBlockSize = hashBlockSize;
        this.minimalPaddingSize = minimalPaddingSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
