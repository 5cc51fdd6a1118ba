/*
 * Describes the bulk ciphers a cipher suite can use. Each constant records the cipher's
 * transformation string, its stream or block mode, its key and IV sizes in bytes, and whether it
 * is allowed. The constructor derives the algorithm name and a printable description from these
 * values, and toString returns that description.
 */
package cfca.sadk.tls.sun.security.ssl.sec;

public enum CipherBulk {

    // NULL CipherBulk
    B_NULL(
            /*    B_TYPE          */         "NULL", 
            /*    CIPHER_TYPE     */         CipherMode.STREAM, 
            /*    KEY_SIZE        */         0, 
            /*    EXPANDED_KEY_SIZE */      0, 
            /*    IV_SIZE         */         0, 
            /*    FIXED_IV_SIZE   */         0, 
            /*    ALLOWED         */         true),

    // STANDARD CipherBulk
    B_SM4_128("SM4/CBC/NoPadding", CipherMode.BLOCKS, 16, 16, 0, true),
    

    ;

    public final String description;

    public final String algorithm;

    public final String transformation;

    public final boolean allowed;

    public final int ivSize;

    public final int expandedKeySize;

    public final int keySize;

    public final int fixedIvSize;

    /**
     * The constructor always sets this to false, for every constant.
     */
    public final boolean exportable;

    public final CipherMode cipherType;

    private CipherBulk(String tran, CipherMode cipherType, int keySize, int expandedKeySize, int ivSize,
            int fixedIvSize, boolean allowed) {

        this.transformation = tran;

        // The algorithm is the text before the first '/'. For example, "SM4/CBC/NoPadding" gives
        // "SM4", and "NULL" has no '/', so it gives "NULL".
        String[] splits = tran.split("/");
        this.algorithm = splits[0];

        this.cipherType = cipherType;

        // The key size is in bytes and shifting by 3 turns it into bits. For example, 16 becomes
        // "SM4/128" and B_NULL becomes "NULL/0".
        this.description = algorithm + "/" + (keySize << 3);
        this.keySize = keySize;

        this.ivSize = ivSize;
        this.fixedIvSize = fixedIvSize;

        this.allowed = allowed;
        this.expandedKeySize = expandedKeySize;
        this.exportable = false;
    }

    /**
     * Used when the expanded key size equals the key size.
     */
    private CipherBulk(String tran, CipherMode cipherType, int keySize, int ivSize, int fixedIvSize, boolean allowed) {
        this(tran, cipherType, keySize, keySize, ivSize, fixedIvSize, allowed);
    }

    @Override
    public String toString() {
        return description;
    }
}
