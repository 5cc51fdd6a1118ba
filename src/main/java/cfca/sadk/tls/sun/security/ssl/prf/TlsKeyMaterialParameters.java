/*
 * Holds the validated inputs for deriving TLS work keys from a master secret: protocol version,
 * client and server randoms, cipher algorithm, key, IV and MAC lengths, and the PRF hash
 * parameters. The constructor rejects null inputs, a key whose algorithm is not "TlsMasterSecret",
 * and negative lengths before storing anything. The random arrays are cloned on the way in and on
 * the way out, so callers cannot change the stored values. generateWorkKeys passes this object to
 * a new TlsKeyMaterialGenerator.
 */
package cfca.sadk.tls.sun.security.ssl.prf;

import cfca.sadk.tls.i18n.JSSEMessage;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

public final class TlsKeyMaterialParameters {
    
    private final SecretKey masterSecret;    // TLS 主密钥
    private final TlsProtocolVersion versions;
    private final byte[] clientRandom;
    private final byte[] serverRandom;

    // 密码套件算法
    private final String cipherAlgorithm;
    
    // 密钥长度
    private final int cipherKeyLength;
    // 扩展密钥长度
    private final int expandedCipherKeyLength;
    
    // 初始化向量长度
    private final int ivLength;
    
    // MAC 密钥长度
    private final int macKeyLength;

    // PRF-Hash 参数
    private final HashPRF hashPRF;

    /**
     * Null randoms and a null hashPRF are rejected by the first check, before the clone calls that
     * would otherwise fail on null.
     */
    public TlsKeyMaterialParameters(SecretKey masterSecret,
                                    int majorVersion, int minorVersion,
                                    byte[] clientRandom, byte[] serverRandom,
                                    String cipherAlgorithm,
                                    int cipherKeyLength,
                                    int expandedCipherKeyLength, int ivLength,
                                    int macKeyLength,
                                    HashPRF hashPRF
   ) {
        TlsKeyMaterialsTools.checkParameters(hashPRF, clientRandom, serverRandom);
        checkParameters(masterSecret, cipherAlgorithm);

        this.masterSecret = masterSecret;

        this.versions = new TlsProtocolVersion(majorVersion, minorVersion);

        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();

        this.cipherAlgorithm = cipherAlgorithm;
        // checkSign returns its argument unchanged, so zero is accepted and only negative values
        // throw.
        this.cipherKeyLength = checkSign("cipherKeyLength",cipherKeyLength);

        this.expandedCipherKeyLength = checkSign("expandedCipherKeyLength",expandedCipherKeyLength);

        this.ivLength = checkSign("ivLength",ivLength);

        this.macKeyLength = checkSign("macKeyLength",macKeyLength);

        this.hashPRF = hashPRF;
    }
    
    /**
     * cipherAlgorithm is checked before the key, so when both are null the error names
     * cipherAlgorithm.
     */
    private static void checkParameters(SecretKey secret, String cipherAlgorithm) {
        if (cipherAlgorithm == null) {
            throw new IllegalArgumentException(
                JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "cipherAlgorithm")
            );
        }

        if (secret == null) {
            throw new IllegalArgumentException(
                JSSEMessage.getMessage("cfca.sadk.tls.parameters.notInitialized", "masterSecret")
            );
        }
        // Only a key whose getAlgorithm() is exactly "TlsMasterSecret" passes; any other key, even
        // one with the same bytes, is rejected.
        if (!"TlsMasterSecret".equals(secret.getAlgorithm())) {
            throw new IllegalArgumentException(
                JSSEMessage.getMessage("cfca.sadk.tls.parameters.mustBeMasterSecret", "masterSecret")
            );
        }
    }
    
    private static int checkSign(String name, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(
                JSSEMessage.getMessage("cfca.sadk.tls.parameters.mustNotNegative", name)
            );
        }
        return value;
    }

    public SecretKey getMasterSecret() {
        return masterSecret;
    }
    
    public int getMajorVersion() {
        return versions.majorVersion;
    }
    
    public int getMinorVersion() {
        return versions.minorVersion;
    }
    
    public byte[] getClientRandom() {
        return clientRandom.clone();
    }
    
    public byte[] getServerRandom() {
        return serverRandom.clone();
    }
    
    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }
    
    public int getCipherKeyLength() {
        return cipherKeyLength;
    }
    
    public int getExpandedCipherKeyLength() {
        // Returns 0 whenever versions.isGreaterThanTLSv11() is true; otherwise it returns the
        // stored length unchanged.
        return versions.isGreaterThanTLSv11() ? 0 : expandedCipherKeyLength;
    }
        
    public int getIvLength() {
        return ivLength;
    }
    
    public int getMacKeyLength() {
        return macKeyLength;
    }
    
    // get the value of hashAlg of PRF
    public String getPRFHashAlg() {
        // These three getters read hashPRF's fields directly; the constructor's checks ensure
        // hashPRF is not null.
        return hashPRF.prfHashAlg;
    }
    
    // get the value of hashLength of PRF 
    public int getPRFHashLength() {
        return hashPRF.prfHashLength;
    }
    
    // get the value of blockSize of PRF 
    public int getPRFBlockSize() {
        return hashPRF.prfBlockSize;
    }
    
    // get hash prf parameters
    public HashPRF hashPRF() {
        return hashPRF;
    }

    /**
     * Each call creates a new generator, so no generator state is kept between calls.
     */
    public final TlsKeyMaterials generateWorkKeys() throws GeneralSecurityException {
        return new TlsKeyMaterialGenerator().generateWorkKeys(this);
    }
}
